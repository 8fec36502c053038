package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this provider fills the ReflectedFieldInformation and ReflectedClassInformation given by a
 * ReflectedFieldInformation. This class, in fact, scans the clazz
 * for annotations. If a clazz was already scanned once, it
 * won't be scanned again.
 */
public class ReflectionCache
{
	private static Logger logger = LoggerFactory.getLogger(ReflectionCache.class);

	private static ReflectionCache mCache;
	/**
	 * a list containing all FieldInformations
	 */
	private HashMap<Class<?>, ReflectedFieldInformation> mFieldInformation  = new HashMap<Class<?>, ReflectedFieldInformation>();
	/**
	 * a list containing all ClassInformations
	 */
	private HashMap<Class<?>, ReflectedClassInformation> mClassInformation  = new HashMap<Class<?>, ReflectedClassInformation>();
	/**
	 * the used IAnnotationScanProvider
	 * for new scans
	 */
	private IAnnotationScanProvider mScanProvider;

	/**
	 * ctor
	 *
	 * @param givenProvider the given IAnnotationScanProvider
	 */
	private ReflectionCache(IAnnotationScanProvider givenProvider)
	{
		mScanProvider = givenProvider;
	}

	/**
	 * get the current cache instance
	 *
	 * @return the current cache instance, or null if none was created yet
	 */
	public static ReflectionCache getInstance()
	{
		return mCache;
	}


	/**
	 * create the Cache instance if it does not exist yet
	 *
	 * @param scanProvider the Scan Provider used if a new instance is created
	 * @return the Cache Instance
	 */
	public static ReflectionCache getNewInstance(IAnnotationScanProvider scanProvider)
	{
		// The check is unsynchronized; the provider of later calls is ignored once an instance
		// exists.
		if (mCache == null)
			// an existing instance is kept and returned
			mCache = new ReflectionCache(scanProvider);
		return mCache;
	}

	/**
	 * scan a clazz for fields and classes, and also look for the field information.
	 * This is threadsafe!
	 * If a clazz was scanned once before, it is not scanned again.
	 *
	 * @param clazz query and scan for this class
	 */
	public synchronized void scan(Class<?> clazz)
	{
		// if the clazz already in cache, return.
		if (mClassInformation.containsKey(clazz))
		{
			return;
		}
		ReflectedFieldInformation info = new ReflectedFieldInformation(mScanProvider);
		ReflectedClassInformation classInfo = new ReflectedClassInformation();
		classInfo.scan(clazz);
		// only save classes which have at least one annotation
		// for all others store null
		if (classInfo.getClassAnnotations() == null)
		{
			// Null marks the class as scanned, so unannotated classes are not looked at again.
			mClassInformation.put(clazz, null);
			return;
		} else
		{
			// scan the significant infos
			info.scan(clazz);
			// Stored before recursing so that cyclic references stop at the containsKey check.
			mFieldInformation.put(clazz, info);
			mClassInformation.put(clazz, classInfo);
			// calling the scan method fills the cache, but only
			// if it is not in cache already, because it has returned
			// earlier, if already in cache.
			// this way, we avoid an endless recursion loop
			List<Field> f = getFieldsFromClassHierarchie(clazz);
			int fc = f.size();
			for (int i = 0; i < fc; i++)
			{
				Field field = f.get(i);
				Class<?> scanClazz = field.getType();
				// This matches List and its supertypes (Collection, Iterable, Object) but not
				// implementations such as ArrayList, whose type gets scanned directly.
				if (scanClazz.isAssignableFrom(List.class))
				{
					// scan the generics of the list ( List<Edition> list => Edition.class will be scanned)
					scanGenerics(field);
				} else
				{
					// scan the clazz field, because it is nothing generic.
					scan(scanClazz);
				}
			}
		}
	}

	/**
	 * Return all Fields of a clazz including all Fields of its superclasses
	 *
	 * @param clazz the clazz to build the field list
	 * @return all declared fields of the clazz and its superclasses
	 */
	public static List<Field> getFieldsFromClassHierarchie(Class<?> clazz)
	{
		List<Field> fields = new ArrayList<Field>();
		while (clazz != null)
		{
			// get the fields and concat with all mFields
			Field[] a = clazz.getDeclaredFields();
			// Makes private fields readable; the loop then walks up to Object.
			Field.setAccessible(a, true);
			for (Field f : a)
			{
				fields.add(f);
			}
			clazz = clazz.getSuperclass();
		}
		return fields;
	}

	/**
	 * scans all type arguments of a generic field which are classes.
	 * Works only for one-dimension generics
	 *
	 * @param field the field to test for generics
	 */
	private synchronized void scanGenerics(Field field)
	{
		Type type = field.getGenericType();
		if (type instanceof ParameterizedType)
		{
			ParameterizedType param = (ParameterizedType) type;
			for (Type t : param.getActualTypeArguments())
			{
				// Wildcards, type variables and nested generics such as List<List<X>> are not
				// scanned.
				if (t instanceof Class<?>)
				{
					// scan the generics of all collection types ( List<Edition> list => Edition.class will be scanned)
					scan((Class<?>) t);
				} else
				{
					logger.debug("got a type which is not a Class<?>");
				}
			}
		}
	}

	/**
	 * get field information for an clazz.
	 * only works, if the scan was called before
	 *
	 * @param clazz the clazz to query for the Field information
	 * @return the Field and Annotation information of a Clazz
	 */
	public synchronized ReflectedFieldInformation getFieldInformation(Class<?> clazz)
	{
		// Returns null for classes not scanned yet and for classes without a class annotation.
		return mFieldInformation.get(clazz);
	}

	/**
	 * get class information for an clazz.
	 * only works, if the scan was called before
	 *
	 * @param clazz the clazz to query for the Classannotation information
	 * @return the class information, or null if the clazz has no class annotation
	 */
	public synchronized ReflectedClassInformation getClassInformation(Class<?> clazz)
	{
		return mClassInformation.get(clazz);
	}

}
