/*
 * Turns an entrypoint string into an object of the requested type. A bare class name yields a new
 * instance through instantiate. "Class::member" resolves the member to a declared static field, a
 * static method, or an instance method bound to a new owner instance. create loads the owner
 * through FabricLoaderImpl.classLoaderFor, so that lookup decides which class loader sees the
 * mod's classes. Every failure, including reflective and linkage errors, reaches the caller as a
 * LanguageAdapterException.
 */
package io.github.jalberio.fabricated.fabricloader;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.LanguageAdapterException;
import net.fabricmc.loader.api.ModContainer;

/**
 * The default language adapter. Resolves an entrypoint string to a new
 * instance of a class, a static field read, a static method bound as an
 * interface proxy, or an instance method bound to a fresh instance of its
 * owner.
 */
public final class DefaultLanguageAdapter implements LanguageAdapter {
	/**
	 * The adapter has no fields, so this one shared instance serves every mod.
	 */
	public static final DefaultLanguageAdapter INSTANCE = new DefaultLanguageAdapter();

	private DefaultLanguageAdapter() {
	}

	@Override
	public <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException {
		// For "pkg.Main::onInit" this gives ["pkg.Main", "onInit"]; without "::" there is a single
		// part, the class name.
		String[] parts = value.split("::");

		if (parts.length > 2) {
			throw new LanguageAdapterException("Invalid entrypoint notation '" + value + "': more than one '::'");
		}

		Class<?> owner;

		try {
			// Passing true initializes the class, so its static initializers run here. A failing
			// initializer surfaces as a LinkageError and is wrapped below.
			owner = Class.forName(parts[0], true, FabricLoaderImpl.classLoaderFor(mod));
		} catch (ClassNotFoundException | LinkageError e) {
			throw new LanguageAdapterException("Could not load entrypoint class " + parts[0], e);
		}

		if (parts.length == 1) {
			if (!type.isAssignableFrom(owner)) {
				throw new LanguageAdapterException("Class " + owner.getName() + " cannot be cast to " + type.getName());
			}

			return type.cast(instantiate(owner));
		}

		String member = parts[1];
		List<Method> methods = new ArrayList<>();

		// Only methods declared on the owner itself are matched, by name alone. Inherited methods
		// are not found, and overloads are collected together.
		for (Method m : owner.getDeclaredMethods()) {
			if (m.getName().equals(member)) {
				methods.add(m);
			}
		}

		Field field = null;

		try {
			// Likewise only a field declared on the owner is seen; an inherited field lands in the
			// not-found branch.
			field = owner.getDeclaredField(member);
		} catch (NoSuchFieldException e) {
			// no field of that name
		}

		// A name that matches both a field and a method is refused rather than resolved in favour
		// of one.
		if (field != null && !methods.isEmpty()) {
			throw new LanguageAdapterException("Ambiguous entrypoint '" + value
					+ "': both a field and a method are named " + member);
		}

		if (field != null) {
			if (!Modifier.isStatic(field.getModifiers())) {
				throw new LanguageAdapterException("Field " + value + " must be static");
			}

			if (!type.isAssignableFrom(field.getType())) {
				throw new LanguageAdapterException("Field " + value + " of type " + field.getType().getName()
						+ " cannot be cast to " + type.getName());
			}

			try {
				field.setAccessible(true);
				// The null receiver works only because the field was checked to be static. The
				// field's declared type was checked against type, so the cast holds for any value
				// it holds, null included.
				return type.cast(field.get(null));
			} catch (IllegalAccessException | RuntimeException e) {
				throw new LanguageAdapterException("Could not read field " + value, e);
			}
		}

		if (methods.isEmpty()) {
			throw new LanguageAdapterException("Could not find field or method '" + member + "' in " + owner.getName());
		}

		// Overloaded names are rejected, since nothing here chooses between signatures.
		if (methods.size() > 1) {
			throw new LanguageAdapterException("Found multiple methods named '" + member + "' in " + owner.getName());
		}

		// MethodHandleProxies can only implement interfaces, so class targets are refused here
		// with a clearer message.
		if (!type.isInterface()) {
			throw new LanguageAdapterException("Cannot adapt method " + value + " to non-interface type "
					+ type.getName());
		}

		Method method = methods.get(0);

		try {
			method.setAccessible(true);

			MethodHandle handle = MethodHandles.lookup().unreflect(method);

			if (!Modifier.isStatic(method.getModifiers())) {
				// Each create call builds its own receiver through instantiate, so two entrypoints
				// naming methods of one class do not share an instance.
				handle = handle.bindTo(instantiate(owner));
			}

			// The proxy forwards the interface's single abstract method to the handle. A
			// non-functional interface makes this throw IllegalArgumentException, which is
			// reported below.
			return MethodHandleProxies.asInterfaceInstance(type, handle);
		} catch (IllegalAccessException | RuntimeException e) {
			throw new LanguageAdapterException("Could not adapt method " + value + " to " + type.getName(), e);
		}
	}

	private static Object instantiate(Class<?> owner) throws LanguageAdapterException {
		try {
			// Only a no-argument constructor is used, and setAccessible lets a private one serve.
			Constructor<?> constructor = owner.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (NoSuchMethodException e) {
			throw new LanguageAdapterException("Class " + owner.getName() + " has no no-argument constructor", e);
		} catch (InvocationTargetException e) {
			// The constructor's own exception becomes the cause, instead of the reflective
			// wrapper.
			throw new LanguageAdapterException("Constructor of " + owner.getName() + " threw an exception",
					e.getCause());
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new LanguageAdapterException("Could not instantiate " + owner.getName(), e);
		}
	}
}
