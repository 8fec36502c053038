package de.brilaro.xml.serializer.reflection;

import de.brilaro.core.collections.Arrays;
import de.brilaro.core.log.Log;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AAttributeInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AElementListInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AInnerElementTextInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.AMashedElementListInformation;
import de.brilaro.xml.serializer.reflection.AnnotationScanProvider.ATextInformation;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.rmi.UnmarshalException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML deserializer to generate fully featured object hierarchies from annotations
 */
public class XMLUnmarshaller {

	private static final boolean 	DEBUG 				= false;
	private static Logger			logger				= LoggerFactory.getLogger(XMLUnmarshaller.class);
	private ReflectionCache			mAnnotationCache 	= ReflectionCache.getInstance();

	private static TypeConverter[] 	mConverter 		 = new TypeConverter[] {
		new TInt(), new TString(), new TBool(), new TDate(),
		new TShort(), new TByte(), 
		new TChar(), new TFloat(), new TDouble(),
		new TLong(), new TEnum()
	};

	private static class TDate implements TypeConverter{
		/**
		 * One SimpleDateFormat is shared by every unmarshaller through the static converter array,
		 * and applyPattern changes its state before each parse, so date conversions are
		 * synchronized on the converter.
		 */
		private SimpleDateFormat mSdf = new SimpleDateFormat();
		private final String mDefaultPattern = mSdf.toPattern();

		@Override
		public boolean isType(Class<?> type) {
			return type == Date.class;
		}

		@Override
		public synchronized Object convert(AnnotationInformation annotation, String src) {

			// Only attribute and text annotations carry a datePattern; for any other annotation,
			// as for an empty pattern, the formatter's default pattern is applied.
			String format = "";
			if(annotation instanceof AAttributeInformation)
				format = ((AAttributeInformation) annotation).datePattern;
			else if(annotation instanceof ATextInformation)
				format = ((ATextInformation) annotation).datePattern;

			mSdf.applyPattern(format.isEmpty() ? mDefaultPattern : format);
			Date out;
			try {
				out = mSdf.parse(src);
			} catch (ParseException e) {
				// An unparseable date becomes the epoch rather than an error, so a bad value
				// cannot be told apart from a real 1970-01-01T00:00:00Z timestamp.
				out = new Date(0);
			}

			return out;
		}

	}

	private static class TString implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return type == String.class;
		}

		@Override
		public Object convert(AnnotationInformation annotation, String src) {
			return src;
		}
	};

	private static class TLong implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return type == Long.class || type == long.class;
		}

		@Override
		public Object convert(AnnotationInformation annotation, String src) {
			Long out;
			try{
				out = Long.parseLong(src);
			}catch(Exception e){
				// A malformed number yields null, and the caller then assigns it to the field. For
				// a primitive long field that assignment throws, and the attribute branch swallows
				// it, so the field keeps its previous value.
				out = null;
			}
			return out;
		}
	};

	private static class TDouble implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return type == Double.class || type == double.class;
		}

		@Override
		public Object convert(AnnotationInformation annotation, String src) {
			Double out;
			try{
				out = Double.parseDouble(src);
			}catch(Exception e){
				out = null;
			}
			return out;
		}
	};

	private static class TFloat implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return type == Float.class || type == float.class;
		}

		@Override
		public Object convert(AnnotationInformation annotation, String src) {
			Float out;
			try{
				out = Float.parseFloat(src);
			}catch(Exception e){
				out = null;
			}
			return out;
		}
	};

	private static class TBool implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return type == Boolean.class || type == boolean.class;
		}

		@Override
		public Object convert(AnnotationInformation annotation, String src) {

			Boolean out;
			try{
				String tmp = src.toLowerCase();
				// Only "true" or "1", ignoring case, give true; "yes", "on" or any other text
				// gives false rather than null.
				out = tmp.equals("true") || tmp.equals("1");
			}catch(Exception e){
				out = null;
			}

			return out;
		}
	};

	private static class TChar implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return type == Character.class || type == char.class;
		}

		@Override
		public Object convert(AnnotationInformation annotation, String src) {
			// An empty string becomes the NUL character and longer text is cut to its first
			// character, e.g. "abc" -> 'a'.
			Character out = (char) (src.length() > 0 ? src.charAt(0) : 0);
			return out;
		}
	};

	private static class TByte implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return type == Byte.class || type == byte.class;
		}

		@Override
		public Object convert(AnnotationInformation annotation, String src) {
			Byte out;
			try{
				out = Byte.parseByte(src);
			}
			catch(Exception e)
			{
				// Unlike the long, float and double converters, a bad byte becomes 0 rather than
				// null, so a primitive byte field is always assignable.
				out = 0;
			}

			return out;
		}
	};

	private static class TShort implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return type == Short.class || type == short.class;
		}

		@Override
		public Object convert(AnnotationInformation annotation, String src) {
			Short value;
			try{
				value = Short.parseShort(src);
			}
			catch(Exception e)
			{
				value = 0;
			}

			return value;
		}
	};

	private static class TInt implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return type == Integer.class || type == int.class;
		}

		@Override
		public Object convert(AnnotationInformation annotation, String src) {

			if(src == null){
				return null;
			}

			Integer parsed = null;
			// A bad integer gives null, which fails on assignment to a primitive int field.
			try{parsed = Integer.parseInt(src); }catch(Exception e){}
			return parsed;
		}
	};

	@SuppressWarnings("rawtypes")
	private static class TEnum implements TypeConverter{
		@Override
		public boolean isType(Class<?> type) {
			return Enum.class.isAssignableFrom(type);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object convert(AnnotationInformation annotation, String src) {

			try{
				Class<?> clazz;

				// The same converter serves list, array and plain enum fields, so the enum class
				// has to be taken from the field's declaration rather than from the value.
				if(List.class.isAssignableFrom(annotation.field.getType())){
					// the enum class is the list's first type argument
					clazz = (Class<?>) ((ParameterizedType) annotation.field.getGenericType()).getActualTypeArguments()[0];
				}
				else if(annotation.field.getType().isArray()){
					clazz = annotation.field.getType().getComponentType();
				}
				else
					clazz = annotation.field.getType();

				Method values = clazz.getDeclaredMethod("values"); // Enum.values()

				// Matching uses name(), the declared constant name, and is case-sensitive; an
				// unknown name falls through to the IllegalArgumentException below.
				for(Enum e : (Enum[]) values.invoke(clazz)){
					if(e.name().equals(src))
						return e;
				}

			}catch(Exception e){
				Log.e(getClass(), e);
				throw new RuntimeException(e);
			}

			throw new IllegalArgumentException(String.format("found unkown value %s for enum class %s", src,annotation.field.getType().getName()));
		}

	};


	public XMLUnmarshaller(){
		// Falls back to a private cache with a fresh scan provider when no shared instance exists.
		if(this.mAnnotationCache == null) {
			this.mAnnotationCache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
		}
	}

	/**
	 * Depending on the given target details the object will be unmarshalled.
	 *
	 * @param src The source xml data which is represented by this object
	 *
	 * @param target The target object to unmarshall to.
	 *
	 * @throws Exception
	 */
	public <E> E unmarshallTarget(Element src, E target) throws Exception{
		if(target == null){
			throw new IllegalArgumentException("cannot handle null targets. how should I get a class object from this?");
		}

		Class<?> clazz = target.getClass();
		// Scanning must come before the lookup so that the field information exists for classes
		// seen for the first time.
		mAnnotationCache.scan(clazz);
		ReflectedFieldInformation persistentFields = mAnnotationCache.getFieldInformation(clazz);

		if(persistentFields == null){
			logger.warn("TODO: warning, no fieldsinfo for this guy " + clazz);
			// Unknown classes give null instead of the target, so a nested element of such a type
			// sets its field to null.
			return null;
		}
		// A CustomUnmarshalling target replaces the whole annotation-driven pass, but still gets
		// unmarshalComplete below.
		if(  target instanceof CustomUnmarshalling){
			((CustomUnmarshalling) target).unmarshal(src);
		}
		else{
			ArrayList<AnnotationInformation> fields = persistentFields.getFields();

			int count = fields.size();
			
			
			for(int i = 0; i < count ; i++){
				AnnotationInformation info = fields.get(i);
				Field f = info.field;
				
				switch (info.type) {
				case 1:{ // attribute

					final AAttributeInformation annotation = (AAttributeInformation) info;

					// An empty annotation name means the XML name is the Java field name.
					String fieldName = annotation.name.length() == 0 ? f.getName() : annotation.name;

					final String value;

					Attr a = src.getAttributeNode(fieldName);
					if(a != null){
						value = a.getValue();
					}
					else{
						// A missing attribute gives null, and parseValue passes null through
						// unchanged, so an absent attribute sets reference fields to null.
						value = null;
					}

					try{
						Object targetValue = parseValue(value, annotation, f);
						// Failures while assigning are ignored silently, e.g. null assigned to a
						// primitive field, which leaves the field's initial value in place.
						try{
							f.set(target, targetValue);
						}catch(Exception e){
						}
					}catch(Throwable t){
						Logger logger = LoggerFactory.getLogger(getClass()); 
						logger.debug(String.format("could not parse value %s for field %s",value,annotation.name));
					}

					break;
				}
				case 0:{ // element

					final AElementInformation annotation = (AElementInformation) info;

					String fieldName = annotation.name.length() == 0 ? f.getName() : annotation.name;
					final Element[] child = XMLHelper.getImmediateChilds(src, fieldName);
					if(child.length == 0){
						// An absent child element leaves the field untouched instead of clearing
						// it.
						continue;
					}
					// More than one same-named child for a single-element field is an error rather
					// than a first-match pick.
					if(child.length > 1){
						throw new IllegalStateException("check your document structure or your Element annotation, there are multiple childs of: " + fieldName);
					}

					Class<?> entryFieldType = f.getType();
					Object res = unmarshal(child[0], entryFieldType);
					f.set(target, res);
					break;
				}
				case 4:{ // text

					ATextInformation annotation = (ATextInformation) info;

					// The text of the current element itself is parsed, not the text of a child.
					final String value = XMLHelper.getTextContent(src);

					Object parsed = parseValue(value, annotation, f);
					f.set(target, parsed);
					break;
				}
				case 5:{ // cdata
					String value = XMLHelper.getCDATAContent(src);
					f.set(target, value);
					break;
				}
				case 2:{ // element list

					final AElementListInformation annotation = (AElementListInformation) info;


					String fieldName = annotation.entry.length() == 0 ? f.getName() : annotation.entry;
					// An absent list still assigns an empty list or array, unlike the
					// single-element case.
					Element[] entries = XMLHelper.getImmediateChilds(src, fieldName);

					// get the entry type of the array or list
					Class<?> entryValueType;
					if(f.getType().isArray()){
						entryValueType = f.getType().getComponentType();
					}
					else{
						entryValueType = getFirstGenericType(f);
					}

					final List<Object> unmarshalledEntries = new ArrayList<Object>();
					for(Element entry : entries){
						final Object entryTarget = unmarshal(entry, entryValueType);

						unmarshalledEntries.add(entryTarget);	
					}

					if(f.getType().isArray()){
						// toArray needs a typed array of the component type, so that the field
						// accepts it; Array.newInstance fails this cast for primitive component
						// types such as int[].
						Object values = unmarshalledEntries.toArray((Object[]) Array.newInstance(entryValueType, unmarshalledEntries.size()));
						f.set(target, values);
					}
					else{
						f.set(target, unmarshalledEntries);
					}


					break;
				}
				case 7:{ // element list text

					final AElementListInformation annotation = (AElementListInformation) info;
					String fieldName = annotation.entry.length() == 0 ? f.getName() : annotation.entry;

					final Element[] entries = XMLHelper.getImmediateChilds(src, fieldName);

					// get the entry type of the array or list
					Class<?> entryValueType;
					if(f.getType().isArray()){
						entryValueType = f.getType().getComponentType();
					}
					else{
						entryValueType = getFirstGenericType(f);
					}

					List<Object> listValues = new ArrayList<Object>();
					for(Element nodeValue : entries){
						final String value = XMLHelper.getTextContent(nodeValue);

						// maybe this list has a annotation which has information about date formatting.. (reusing..); actually this may be used for any kind of meta information
						final Object res = convert(value, annotation, entryValueType);
						listValues.add(res);
					}

					if(f.getType().isArray()){
						Object values = Array.newInstance(entryValueType, listValues.size());
						for(int j = 0; j < listValues.size(); j++){
							Array.set(values, j, listValues.get(j));
						}
						f.set(target, values);
					}else{
						f.set(target, listValues);
					}
					break;
				}
				case 8:{ // element list cdata

					final AElementListInformation annotation = (AElementListInformation) info;
					String fieldName = annotation.entry.length() == 0 ? f.getName() : annotation.entry;

					final Element[] entries = XMLHelper.getImmediateChilds(src, fieldName);

					// get the entry type of the array or list
					Class<?> entryValueType;
					if(f.getType().isArray()){
						entryValueType = f.getType().getComponentType();
					}
					else{
						entryValueType = getFirstGenericType(f);
					}

					List<Object> listValues = new ArrayList<Object>();
					for(Element nodeValue : entries){
						final String value = XMLHelper.getCDATAContent(nodeValue);

						// maybe this list has a annotation which has information about date formatting.. (reusing..); actually this may be used for any kind of meta information
						final Object res = convert(value, annotation, entryValueType);
						listValues.add(res);
					}

					if(f.getType().isArray()){
						Object values = Array.newInstance(entryValueType, listValues.size());
						for(int j = 0; j < listValues.size(); j++){
							Array.set(values, j, listValues.get(j));
						}
						f.set(target, values);
					}else{
						f.set(target, listValues);
					}
					break;
				}
				case 6:{ // mashed element list

					final AMashedElementListInformation annotation = (AMashedElementListInformation) info;

					final NodeList nodeList = src.getChildNodes();
					final List<Object> unmarshalledEntries = new ArrayList<Object>(nodeList.getLength());

					for(int j = 0; j < nodeList.getLength(); j++){
						final Node el = nodeList.item(j);

						if(el.getNodeType() == Node.ELEMENT_NODE){

							final Element element = (Element) nodeList.item(j);
							final String name = element.getNodeName();
							// A child whose name has no mapping gives a null type, and unmarshal
							// then throws IllegalArgumentException.
							final Class<?> type = annotation.entries.get(name);

							final Object res = unmarshal(element, type);
							unmarshalledEntries.add(res);
						}
					}

					f.set(target, unmarshalledEntries);
					break;
				}
				case 9:{ // inner element text
					final AInnerElementTextInformation annotation = (AInnerElementTextInformation) info;
					String fieldName = annotation.name;
					// A null name means the Java field name is used; an empty name is looked up as
					// given.
					if(fieldName == null){
						fieldName = f.getName();
					}

					final String value;
					final Element element = XMLHelper.getFirstImmediateChild(src, fieldName);

					if(element != null){
						final String temp = XMLHelper.getTextContent(element);
						// Empty text is assigned unless ignoreEmpty is set; in that case it counts
						// as missing and falls through to the required check.
						if(!temp.isEmpty() || !annotation.ignoreEmpty){
							value = temp;
							f.set(target,parseValue(value, annotation, f));
							break;
						}
					}
					if(annotation.required){
						// A required value that is missing or ignored aborts the whole
						// unmarshalling with a checked exception.
						throw new UnmarshalException(String.format("no value found for %s",fieldName));
					} 
					break;
				}
				default:
					throw new RuntimeException("field has an invalid annotation type: " + clazz.getName() + "." + f.getName() + " type:" + info.type);
				}


			}
		}

		// The completion callback runs only after every field has been set, or after the custom
		// unmarshal.
		if(target instanceof UnmarshalledObject)
		{
			((UnmarshalledObject) target).unmarshalComplete();
		}

		return target;
	}

	/**
	 * Unmarshalls the object by constructing a new instance of the target class.
	 * @param source
	 * @param toClazz The desired class of the object
	 * @return The new instance from the target class which is represented by the specified xml data.
	 * @throws Exception
	 */
	public <E> E unmarshal(Element source, Class<E> toClazz) throws Exception{
		if(source == null){
			throw new IllegalArgumentException("source is null");
		}

		if(toClazz == null){
			throw new IllegalArgumentException("no way, don't bother me with null classes");
		}

		final E target;
		// A no-argument constructor is required, but it may be private because of setAccessible.
		final Constructor<E> constructor = toClazz.getDeclaredConstructor();
		constructor.setAccessible(true);
		target = constructor.newInstance();

		return unmarshallTarget(source, target);
	}

	private Class<?> getFirstGenericType(Field field){
		final Type t = field.getGenericType(); 

		if(t instanceof ParameterizedType){
			final ParameterizedType type = (ParameterizedType) t;

			final Type[] argumentTypes = type.getActualTypeArguments();

			if(argumentTypes.length > 0){
				// The first type argument must be a concrete class. A wildcard or type-variable
				// argument such as List<? extends X> fails this cast.
				return (Class<?>) argumentTypes[0];
			}
		}

		throw new RuntimeException("field has no generic declaration: " + field);
	}

	private Object parseValue(String value, AnnotationInformation info, Field field){
		// Null stays null and reaches no converter, so converters only see strings taken from
		// present attributes or text.
		if(value == null){
			return null;
		}
		else{

			Class<?> fieldType = field.getType();
			return convert(value, info, fieldType);
		}
	}

	private Object convert(String value, AnnotationInformation info, Class<?> fieldType){

		// Converters are tried in array order and the first whose isType matches wins, so one
		// added via addConverter never replaces a built-in converter for the same type; it only
		// handles types no earlier entry claims.
		int count = mConverter.length;
		for(int i = 0; i < count; i++){
			TypeConverter typeConverter = mConverter[i];
			if(typeConverter.isType(fieldType)){
				return typeConverter.convert(info, value);
			}
		}

		throw new RuntimeException("there is no type converter for " + fieldType);
	}

	/**
	 * Builds a new array rather than growing the old one, so a convert loop already running keeps
	 * iterating its own copy. The static array is shared by every instance and the assignment is
	 * unsynchronized.
	 */
	public static void addConverter(TypeConverter converter){
		List<TypeConverter> list = new ArrayList<TypeConverter>(Arrays.asList(mConverter));
		list.add(converter);
		mConverter = list.toArray(new TypeConverter[list.size()]);
	}


	/**
	 * This method use XMLUnmashaller to convert a xml String 
	 * into a specific class, if the class uses custom Annotations
	 * The method addConverter(XMLUnmarshaller.TypeConverter converter)
	 * give you the possibility to extend the XMLUnmarshaller with your custom Converters
	 * 
	 * @param xmlString This string contains the xml representation of the object
	 * @param clazz The target class type
	 * @return The new deserialized instance
	 */
	@SuppressWarnings("unchecked") // <T>
	public static <T> T unmarshallFromString(Class<T> clazz, String xmlString) throws Exception{
		// Each call uses a new unmarshaller, so the reflection cache instance is resolved again
		// for every string parsed.
		Document document = XMLHelper.load(xmlString);
		return new XMLUnmarshaller().unmarshal(document.getDocumentElement(), clazz);
	}

	/**
	 * Same as unmarshallFromString, but any exception that occurs
	 * is wrapped in a RuntimeException.
	 * 
	 * @param clazz The target class type
	 * @param xmlString This string contains the xml representation of the object
	 * @return The new deserialized instance
	 */
	public static <T> T unmarshall(Class<T> clazz, String xmlString){
		try {
			return unmarshallFromString(clazz, xmlString);
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * TypeConverter is an interface to create custom field <br>
	 * value converters to set certain values to target <br>
	 * fields. See XMLUnmarshaller.addConverter method.
	 */
	public interface TypeConverter{
		public boolean isType(Class<?> type);
		public Object convert(AnnotationInformation annotation, String src);
	}

}
