package com.jalsaria.hseries.ui;

import android.view.DragEvent;
import android.view.View;

import java.lang.reflect.Method;

/** Builds the drag events that Android hands a view when a dragged view is let go over it. */
public class DragEvents {
	/** What the framework sends the target when dragged is let go over it: drag started, then drop. */
	public static void dragOnto(View dragged, View target) {
		target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, dragged));
		target.dispatchDragEvent(event(DragEvent.ACTION_DROP, dragged));
	}

	private static DragEvent event(int action, View dragged) {
		try {
			// The parameter list of the non-public DragEvent.obtain is not the same on every
			// platform level. Any obtain with more than 8 parameters is taken and filled by
			// parameter type.
			for (Method m : DragEvent.class.getDeclaredMethods())
				if (m.getName().equals("obtain") && m.getParameterTypes().length > 8) {
					m.setAccessible(true);
					Object[] args = new Object[m.getParameterTypes().length];
					for (int i = 0; i < args.length; i++) {
						Class<?> t = m.getParameterTypes()[i];
						// Primitive parameters need non-null values, or Method.invoke throws
						// IllegalArgumentException.
						args[i] = t == int.class ? 0 : t == float.class ? 0f : t == boolean.class ? false : null;
					}
					// The action is the first parameter.
					args[0] = action;
					for (int i = 0; i < args.length; i++)
						if (m.getParameterTypes()[i] == Object.class) args[i] = dragged;
					return (DragEvent) m.invoke(null, args);
				}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("no DragEvent.obtain");
	}
}
