/*
 * Serializable renderer contract with one method per display mode, each returning an untyped
 * result for a Renderable.
 */
package com.callaria.coredb.render;

import java.io.Serializable;

public interface Render extends Serializable{
	public Object renderEdit(Renderable renderable);
	public Object renderEdit(String renderNamePrefix,Renderable renderable);
	public Object renderQuery(Renderable renderable);
	public Object renderView(Renderable renderable);
	public Object renderHiddent(Renderable renderable);
}
