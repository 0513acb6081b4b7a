package com.callaria.coredb.logic;

import com.callaria.cmdb.api.error.ExprInvalidException;
import com.callaria.coredb.entity.Attribute;
import com.callaria.coredb.entity.Instance;
import com.callaria.coredb.entity.Templet;

import java.util.List;

/**
*
* 描述：对模板、属性等元数据信息的管理的接口声明
*/
public interface TempletFacade
{
  /**
  * 功能：根据Templet的id加载一个完整的templet。
  * @param templetId
  * @return
  */
  public abstract Templet loadTemplet(String templetId);

  /**
  * 功能：根据templet路径加载一个不完整的templet(没有属性元素)，
  * 需要注意的是需要确认提供正确的路径。
  * 如：根据路径来加载类模板 servers为其code。只兼容旧有版本 
  * 如默认类是servers,server,host123
  * 只允许单纯的如：servers的查询，不允许复杂的如：servers/server/host123会过滤掉
  * @param path
  * @return
  */
  public abstract Templet loadByPath(String path);
  /**
  * 功能：根据路径查询某个类下一级所有子类。
  * @param path
  * @return
  */
  public abstract List<Templet> queryChildren(String path);
  /**
  * 功能：根据路径查询某个类下所有的子类，返回所有层次的子类集合。
  * @param path
  * @return
  */
  public abstract List<Templet> queryAllSub(String path);
  /**
  * 功能：查询某个属性所引用的目标属性。
  * @param referTypeId
  * @param sourceTempletId
  * @return
  */
  public abstract List<Attribute> queryReferTargetAttrs(String referTypeId, String sourceTempletId);
  /**
  * 功能：查询某个属性被其它属性所引用的属性。
  * @param targetTempletId
  * @param referTypeId
  * @return
  */
  public abstract List<Attribute> queryReferSourceAttrs(String targetTempletId, String referTypeId);
  /**
  * 功能：获取子类模板元素的seq值。
  * @param templetId
  * @return
  */
  public abstract int getNextSeqVal(String templetId);
  /**
  * 功能：加载模板信息 (不完整，不包含属性信息)
  * @param templetCode
  * @return
  */
  public abstract Templet loadTempletByCode(String templetCode);
  /**
  * 功能：查询出满足条件的类模板集合(不完整，不包含属性信息) 
  * @param templet的元素为查询条件，可设置传参数属性path,code,group，其他属性值忽略
  * 如：查询出路径中包含有网络的类模板集合，可设置templet.path= 网络；或查询类模板名称为host,或包含有host,则设置templet.code=host,设置或关系
  * @return List
  * 
  * 如服务器为host类模板则为：code:host path:服务器 ，或关系
  */
  public abstract List<Templet> selectTemplet(Templet templet);
  /**
  * 功能：加载实例的基本属性信息。
  * @param inst
  * @return
  */
  public abstract Instance getAttributeOfInst(Instance inst);
  /**
  * 功能：根据模板信息查询关键属性集合
  * @param templetId 类模板ID
  * @return
  */
  public abstract List<Attribute> queryKeyAttrs(String templetId);
  /**
  * 功能：查询所有顶层类模板。
  * @return
  */
  public abstract List<Templet> selectRootTemplets();
  /**
  * 功能：以attribuet的元素为查询条件，查询响应的关键属性集合(公共属性集合？有待改进)
  * 目前只过虑templetCode,name,group这三属性的筛选
  * 对应的所有符合条件属性集合
  * @param att
  * @return
  */
  public abstract List<Attribute> queryAttributes(Attribute att);
  /**
  * 功能：创建一个类属性 (只包含基本属性)
  * @param att 原生类型属性,即非ENUM、SEQ、COMPOSE、REFERENCE四种类型之一的类属性
  * @return 封装有唯一属性是否为null,true为唯一属性 
  */
  public Attribute insertAttribute(Attribute att);
  /**
  * 功能：更新属性
  * @param att
  * @return
  */

  public abstract boolean updateAttribute(Attribute att);
  
  /**
   * 功能：根据ID删除属性
   * @param attrId 属性ID
   * @return 删除成功返回true, 否则返回false
   */
  public abstract boolean deleteAttributeById(String attrId);
  /**
  * 功能：加载一个属性。
  * @param attrId
  * @return
  */
  public abstract Attribute loadAttribute(String attrId);
  /**
  * 功能：根据code加载一个属性。
  * @param attrCode
  * @return
  */
  @Deprecated
  public abstract Attribute loadAttributeByCode(String attrCode);
  /**
   * 功能：根据code加载一个属性
   * @param templetCode
   * @param attrCode
   * @return
   */
  public abstract Attribute loadAttributeByCode(String templetCode, String attrCode);
  /**
  * 插入一个Templet节点，同时插入的子元素可以有属性，而且不能嵌套子节点。
  * @param templet
  * @return
  * @throws ExprInvalidException
  */
  public abstract Templet insertTemplet(Templet templet) throws ExprInvalidException;
  /**
  * 功能：更新一个Templet节点，可同时包含属性节点。不能修改其自身的子节点，以及子节点属性的rowId，否则提交报错。
  * @param templet
  * @return
  * @throws ExprInvalidException
  */
  public abstract boolean updateTemplet(Templet templet) throws ExprInvalidException;
  /**
  * 功能：删除一个Templet节点，如果有子类或属性，表模板，也一起删除。 
  * @param rowId
  * @return
  */
  public abstract boolean deleteTemplet(String rowId);
  
  /**
   * 功能：为一个已存在的templet创建表 
   * 主要用在模板导入， 再此提供出去保证要求的最小粒度
   * @param templet (包含code)
   * @return
   */
  public boolean createRealTable(Templet templet);
  /**
   * Resolves a parent from two templets. Neither the parameter order nor the result on null or
   * unrelated input is fixed by this declaration, so check the implementation before relying on
   * either.
   */
  public abstract Templet findParent(Templet templet, Templet templet1);

  public abstract Templet getParentTemplet(Templet templet);
  
  /**
   * 验证编码可用性
   * @param templetId 类模板ID
   * @param attrCode 属性编码
   */
  public abstract boolean verifyAvailability(String templetId, String attrCode);

	/**
	 * 检查模板编码是否已存在
	 * @param code
	 * @return
	 */
	public abstract boolean checkExistTemplet(String code);

	  /**
	 * 检查条码Key是否已经存在
	 * @param key
	 * @return
	 */
	public abstract boolean checkExistBarcodeKey(String key);
	
	/**
	 * Batch form of insertAttribute, keyed by a templet path rather than carried on each
	 * attribute. It returns nothing, so unlike the single-attribute overload it gives no
	 * per-attribute uniqueness flag back to the caller.
	 */
	public abstract void insertAttribute(String path, List<Attribute> childs);
	  /**
		 * 添加类属性关键字
		 * @param attrCode 属性编码
		 * @param templetId 类模板ID
		 */
	public abstract void addTempletKeyword(String attrCode, String templetId);
	
	/**
	 * 删除类属性关键字
	 * @param attrId 属性ID
	 * @param keyword 关键字
	 */
	public abstract void delTempletKeyword(String attrId, String keyword);

} // ~ end interface
