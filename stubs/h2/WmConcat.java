package h2;

import java.sql.Types;

import org.h2.api.AggregateFunction;

/**
 * Stand-in for Oracle's WM_CONCAT on the H2 database that stands in for Oracle (created by
 * schema.sql): the group's non-null values joined with commas, null for none.
 */
public class WmConcat implements AggregateFunction {
	private StringBuilder joined;

	public int getType(int[] inputTypes) {
		return Types.VARCHAR;
	}

	public void add(Object value) {
		if (value == null)
			return;
		if (joined == null)
			joined = new StringBuilder();
		else
			joined.append(',');
		joined.append(value);
	}

	public Object getResult() {
		return joined == null ? null : joined.toString();
	}
}
