/*
 * Starts an AsyncTask in parallel on API 14 and above by calling its executeOnExecutor through
 * reflection, either with the framework's THREAD_POOL_EXECUTOR or with an executor the caller
 * supplies. Below API 14 it falls back to plain execute. ReflectiveInvoker collects argument types
 * and values in the order they are added, then looks up the method with findMethod, which searches
 * up the class chain from the target's runtime class. Reflection, lookup and invocation failures
 * are passed on to the caller as checked exceptions.
 */
package com.valtavik.library.common;

import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class TaskUtils {

	/**
	 * Builder for one reflective call: withArgument adds a type and a value together, so the two
	 * lists always stay the same length and in the same order.
	 */
	public final static class ReflectiveInvoker {
		private final String methodName;
		private final Object target;
		private final Class<?> targetClass;

		private List<Class<?>> parameterTypes;
		private List<Object> parameterValues;
		private boolean accessible;

		public ReflectiveInvoker(Object target, String methodName) {
			this.target = target;
			this.methodName = methodName;
			this.parameterTypes = new ArrayList<>();
			this.parameterValues = new ArrayList<>();
			this.targetClass = target != null ? target.getClass() : null;
		}

		public final <T> ReflectiveInvoker withArgument(Class<T> type, T value) {
			this.parameterTypes.add(type);
			this.parameterValues.add(value);
			return this;
		}

		public final Object invoke() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
			Class<?>[] argTypes = new Class[this.parameterTypes.size()];
			// The declared types, not the runtime classes of the values, choose the overload;
			// executeOnExecutor's varargs parameter erases to Object[].
			argTypes = this.parameterTypes.toArray(argTypes);
			Method method = TaskUtils.findMethod(this.targetClass, this.methodName, argTypes);
			if (this.accessible) {
				method.setAccessible(true);
			}
			// The input array was added as a single value, so argValues holds two elements, the
			// executor and the array, and the array reaches the task as its params without being
			// spread.
			Object[] argValues = this.parameterValues.toArray();
			return method.invoke(this.target, argValues);
		}
	}

	public final static <P> void executeTask(final AsyncTask<P, ?, ?> task, P... input)
			throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		if (task == null) {
			throw new IllegalArgumentException("Unable to execute null AsyncTask.");
		}
		// The executor is read from a public static field through reflection; the receiver passed
		// to get is ignored for a static field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Field execField = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
			Executor exec = (Executor) execField.get(AsyncTask.class);
			new ReflectiveInvoker(task, "executeOnExecutor").withArgument(Executor.class, exec)
					.withArgument(Object[].class, input).invoke();
		} else {
			task.execute(input);
		}
	}

	public static <P> void executeTaskWithExecutor(final Executor exec, final AsyncTask<P, ?, ?> task, P... input)
			throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		// A null executor falls back to the shared thread pool; below API 14 a supplied executor
		// is ignored and execute is used.
		if (exec == null) {
			executeTask(task, input);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				new ReflectiveInvoker(task, "executeOnExecutor").withArgument(Executor.class, exec)
						.withArgument(Object[].class, input).invoke();
			} else {
				task.execute(input);
			}
		}
	}

	public static Method findMethod(Class<?> targetClass, String methodName, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		// getDeclaredMethod sees only methods declared directly on a class, including non-public
		// ones, so the loop climbs the superclasses; for a task subclass the search ends at
		// AsyncTask. A null class, or reaching the top of the chain, throws NoSuchMethodException
		// with no message.
		while (targetClass != null) {
			try {
				return targetClass.getDeclaredMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException e) {
				targetClass = targetClass.getSuperclass();
			}
		}
		throw new NoSuchMethodException();
	}
}
