/*
 * Reads a field by name through reflection. The search starts at the object's own class and walks
 * up to Object, so private and inherited fields are both found.
 */
package org.cocos2dx.javascript.base.taskexecutor;

import java.lang.reflect.Field;

public class ReflectionHelper {

	/**
	 * The value of the named field, declared on the object's class or a superclass; null when it
	 * can't be read.
	 */
	public static Object getFieldValue(Object object, String fieldName) {
		if (object == null) {
			return null;
		}
		// The nearest declaration wins: a subclass field hides a superclass field with the same
		// name.
		for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field field = cls.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Exception e) {
				// Any failure other than a missing field, such as an access failure, ends the
				// search at once instead of trying the superclasses.
				return null;
			}
		}
		return null;
	}
}
