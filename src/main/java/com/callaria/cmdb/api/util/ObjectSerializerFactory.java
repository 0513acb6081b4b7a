/*
 * Maps type names to ObjectSerializable classes loaded from cmdb-osf.properties on the classpath,
 * and converts such objects to and from line-based key=value text. writeObject asks the object to
 * fill an ordered map and puts an _objectType line with its registered type first. readObject
 * parses the lines back, creates a new instance of the class registered for that type and lets it
 * read the map. The registry is filled once in the constructor and shared through getDefault.
 */
package com.callaria.cmdb.api.util;

import com.callaria.cmdb.api.error.EnvironmentException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 可序列化对象工厂
 * 依赖：cmdb-osf.properties
 */
public class ObjectSerializerFactory {
	private static final Log logger = LogFactory.getLog(ObjectSerializerFactory.class);
	private static final String CONFIG_ITEM_PREFIX = "serializer.";
	private static final String FIELD_TYPE = "_objectType";
	/**
	 * Volatile so that the double-checked locking in getDefault publishes a fully built factory to
	 * other threads.
	 */
	private static volatile ObjectSerializerFactory instance;
	
	public static ObjectSerializerFactory getDefault() {
		if (instance == null)
			synchronized (ObjectSerializerFactory.class) {
				if (instance == null)
					instance = new ObjectSerializerFactory();
			}
		return instance;
	}
	
	private Map<String, Class<ObjectSerializable>> serializers = new HashMap<String, Class<ObjectSerializable>>();
	
	public ObjectSerializerFactory() {
		// A missing resource gives a null stream, which Properties.load rejects with a
		// NullPointerException. That error is reported as an EnvironmentException below.
		InputStream is = getClass().getResourceAsStream("/cmdb-osf.properties");
		try {
			loadConfig(is);
		} catch (Exception e) {
			throw new EnvironmentException(String.format("装载配置文件[classpath:/cmdb-osf.properties]失败，错误：%s", e), e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				logger.warn(String.format("关闭配置文件输入流失败。错误：%s", e));
				logger.debug("堆栈：", e);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadConfig(InputStream is) throws IOException, ClassNotFoundException {
		Properties props = new Properties();
		props.load(is);
		serializers.clear();
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			String key = entry.getKey().toString();
			if (!key.startsWith(CONFIG_ITEM_PREFIX))
				continue;
			// Only keys starting with serializer. register a type, so serializer.foo=Foo registers
			// type foo. Any class name that cannot be loaded aborts the whole load.
			String type = key.substring(CONFIG_ITEM_PREFIX.length());
			String value = entry.getValue().toString();
			Class<ObjectSerializable> serializer = (Class<ObjectSerializable>) Class.forName(value);
			serializers.put(type, serializer);
		}
	}

	/**
	 * 检查制定名字的对象序列化器是否存在，存在则返回
	 * 
	 * @param type 对象的类型
	 * @return 对象序列化器
	 */
	public ObjectSerializable checkSerializer(String type) {
		Class<ObjectSerializable> cls = serializers.get(type);
		if (cls == null)
			throw new IllegalArgumentException(String.format("对象[%s]还没有注册序列化类", type));
		try {
			// Creates a fresh instance on every call, so the registered class needs an accessible
			// no-argument constructor.
			return cls.newInstance();
		}catch(Exception e){
			throw new IllegalArgumentException(String.format("对象[%s]的序列化类建立新实例失败", type), e);
		}
	}

	/**
	 * 按类对象查找对应的注册类型，找不到则会引发参数异常
	 * 
	 * @param cls 序列化类
	 * @return 注册类型
	 */
	public String checkType(Class<?> cls) {
		// Requires exact class equality, so a subclass of a registered class is not found.
		for (Map.Entry<String, Class<ObjectSerializable>> entry : serializers.entrySet())
			if (entry.getValue().equals(cls))
				return entry.getKey();
		throw new IllegalArgumentException(String.format("对象[%s]还没有注册序列化类", cls.getName()));
	}
	
	public String writeObject(ObjectSerializable object) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		object.writeObject(data);
		StringBuffer sb = new StringBuffer(1024);
		sb.append(FIELD_TYPE).append("=").append(checkType(object.getClass())).append("\n");
		for (Map.Entry<String, String> entry : data.entrySet())
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
		return sb.toString();
	}
	
	public Object readObject(String data) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] lines = data.split("\n");
		for (String line : lines) {
			if (line.length() == 0)
				continue;
			// Each line needs exactly one '='. A value containing '=' is rejected, and so is an
			// empty value, because a line like k= splits into a single field.
			String[] fields = line.split("=");
			if (fields.length > 2)
				throw new IllegalArgumentException(String.format("对象序列化非法，行[%s]存在1个以上的等号", line));
			if (fields.length < 2)
				throw new IllegalArgumentException(String.format("对象序列化非法，行[%s]没有存在等号", line));
			map.put(fields[0], fields[1]);
		}
		// The _objectType entry stays in the map handed to readObject, alongside the object's own
		// fields.
		ObjectSerializable result = checkSerializer(StringMapParams.checkString(map, FIELD_TYPE));
		result.readObject(map);
		return result;
	}

}
