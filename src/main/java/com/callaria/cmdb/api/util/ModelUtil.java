/*
 * String helpers over slash-separated template paths, used to test type ancestry and to find a
 * template's parent code.
 */
package com.callaria.cmdb.api.util;

public class ModelUtil {

	/**
	 * 判断模板是不是指定模板的子类型
	 * 同时，所有模板都是Object的子类，因此在superCode为Object（不区分大小写）的情况下，总是返回true
	 * 
	 * @param childTemplatePath 要检查的模板路径
	 * @param superTemplateCode 超类模板代码
	 * @return 模板是不是超类模板的子模板
	 */
	public static boolean isTypeOf(String childTemplatePath, String superTemplateCode) {
		// Matching ignores case: path Object/Device/Server with super code device matches through
		// the /device/ segment.
		if ("Object".equalsIgnoreCase(superTemplateCode))
			return true;
		if (childTemplatePath.equalsIgnoreCase(superTemplateCode))
			return true;
		superTemplateCode = superTemplateCode.toLowerCase();
		childTemplatePath = childTemplatePath.toLowerCase();
		if (childTemplatePath.startsWith(superTemplateCode + "/"))
			return true;
		if (childTemplatePath.contains("/" + superTemplateCode + "/"))
			return true;
		return false;
	}
	
	public static String getPathParentCode(String templateCode, String path) {
		if (path == null || templateCode == null)
			return null;
		String[] codes = path.split("/");
		// Scans from the last segment down to index 1, so a code found only in the first segment
		// gives null. For example, a/b/c with C gives b.
		for (int i = codes.length - 1; i > 0; i--)
			if (codes[i].equalsIgnoreCase(templateCode))
				return codes[i - 1];
		return null;
	}
	
}
