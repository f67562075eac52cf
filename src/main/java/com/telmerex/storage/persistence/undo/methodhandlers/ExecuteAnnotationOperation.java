package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.dao.BaseDAO;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Implements the retrieval and execution of the needed read and/or write
 * methods, following the annotations associated with the main method. An
 * instance of this class is constructed with the needed information (the
 * {@link BaseDAO}, the entity, etc) and then any of the execute methods can be
 * called retrieving the needed data and executing the method (one for read and
 * one for write operation).<br />
 * 
 */
public class ExecuteAnnotationOperation {
	private final static Logger LOG = LoggerFactory.getLogger(ExecuteAnnotationOperation.class);

	private BaseDAO baseDAO;
	private Object[] entity;
	private Class<? extends Annotation> annotation;
	private Class<?> rightInterface;
	private Method method;
	private boolean hasEntity;
	private Map<Object, Object> valuesRepository;

	/**
	 * Sets the default parameters values.
	 * 
	 * @param baseDAO
	 *            The {@link BaseDAO} instance of the DAO.
	 * @param argument
	 *            Entity or list of IDs to retrieve the entity.
	 */
	private ExecuteAnnotationOperation(final BaseDAO baseDAO, final Object argument) {
		this.baseDAO = baseDAO;
		// Method-call arguments arrive as Object[] and are kept as given; any other value is
		// wrapped in a one-element array. The lookups below call entity[0].getClass(), so
		// entity[0] must be non-null.
		this.entity = (argument instanceof Object[] ? (Object[]) argument : new Object[] { argument });
		this.valuesRepository = new HashMap<Object, Object>();
		// "#null" is a present key, so a parameter named "#null" resolves to a null argument and
		// is never looked up on the entity.
		this.valuesRepository.put("#null", null);
	}

	/**
	 * Constructor of the class including the annotated method.
	 * 
	 * @param baseDAO
	 *            The {@link BaseDAO} instance of the DAO.
	 * @param argument
	 *            Entity or list of IDs to retrieve the entity.
	 * @param method
	 *            Annotated method to use for the manipulation of the entity.
	 */
	public ExecuteAnnotationOperation(final BaseDAO baseDAO, final Object argument, final Method method) {
		this(baseDAO, argument);
		this.method = method;
	}

	/**
	 * Constructor of the class including the annotation. This is used to
	 * retrieve the needed annotated method to execute.
	 * 
	 * @param baseDAO
	 *            The {@link BaseDAO} instance of the DAO.
	 * @param argument
	 *            Entity or list of IDs to retrieve the entity.
	 * @param annotation
	 *            Annotation of the method to execute.
	 */
	public ExecuteAnnotationOperation(final BaseDAO baseDAO, final Object argument,
			final Class<? extends Annotation> annotation) {
		this(baseDAO, argument);
		// The entity is known up front, so executeRead skips scanning the call arguments.
		this.valuesRepository.put(ParameterType.ENTITY, argument);
		this.hasEntity = true;
		this.annotation = annotation;
		// Only this constructor sets rightInterface. With the Method constructor it stays null,
		// and the lookups return the given method unchanged.
		this.rightInterface = getRightInterface();
	}

	/**
	 * Retrieves the interface of the {@link BaseDAO} being used.
	 * 
	 * @return Interface of the {@link BaseDAO} that will be used.
	 */
	private Class<?> getRightInterface() {
		Class<?> rightInterface = null;
		for (Class<?> classInterface : baseDAO.getClass().getInterfaces()) {
			// Every interface from getInterfaces() is assignable from the class, so this picks the
			// first directly declared one. Interfaces inherited only through a superclass are not
			// seen, and the result is then null.
			if (classInterface.isAssignableFrom(baseDAO.getClass())) {
				rightInterface = classInterface;
				break;
			}
		}
		return rightInterface;
	}

	/**
	 * Executes the annotated read method for the write or remove method.
	 * 
	 * @return Result (entity) from the read method.
	 * @throws NoSuchMethodException
	 *             Exception when the read method does not exist.
	 * @throws IllegalArgumentException
	 *             Exception when the execution is given a wrong argument.
	 * @throws IllegalAccessException
	 *             Exception when the authorization is not allowed.
	 * @throws InvocationTargetException
	 *             Exception with the target of the invocation.
	 * @throws StorageException
	 *             Exception thrown to the caller of each storage method if
	 *             there are problems handling the storage.
	 */
	public Object executeRead() throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, StorageException {
		final Method method = getAnnotatedMethod();
		MethodAnnotationReader reader = new MethodAnnotationReader(baseDAO.getClass(), method);
		final Method readMethod = reader.getReadMethodFromOperation();
		LOG.debug("Preparing to execute the read method: {}", readMethod);

		if (!hasEntity) {
			this.hasEntity = extractParameterValuesFromMethodCall(method, entity);
		}
		// Order matters: call arguments are read first, then the entity fills only the names still
		// missing, and only then is the argument array built.
		extractParameterValuesFromEntity(reader.getReadParamNamesFromOperation());
		final Object[] parameters = getParameterValues(reader.getReadParamNamesFromOperation());

		return readMethod.invoke(baseDAO, parameters);
	}

	/**
	 * Stores the first argument inside the parameter values repository under
	 * the given parameter name and then executes the annotated read method for
	 * the write or remove method.
	 * 
	 * @param parameter
	 *            Name of the parameter under which the first argument is
	 *            stored.
	 * @return Result (entity) from the read method.
	 * @throws IllegalArgumentException
	 *             Exception when the execution is given a wrong argument.
	 * @throws NoSuchMethodException
	 *             Exception when the read method does not exist.
	 * @throws IllegalAccessException
	 *             Exception when the authorization is not allowed.
	 * @throws InvocationTargetException
	 *             Exception with the target of the invocation.
	 * @throws StorageException
	 *             Exception thrown to the caller of each storage method if
	 *             there are problems handling the storage.
	 */
	public Object executeRead(final String parameter) throws IllegalArgumentException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, StorageException {
		valuesRepository.put(parameter, entity[0]);
		return executeRead();
	}

	/**
	 * Executes the write method annotated within the remove method.
	 * 
	 * @param rewrittenDetachedArgument
	 *            Result of the read operation to be stored as write
	 *            information.
	 * @throws NoSuchMethodException
	 *             Exception when the write method does not exist.
	 * @throws IllegalArgumentException
	 *             Exception when the execution is given a wrong argument.
	 * @throws IllegalAccessException
	 *             Exception when the authorization is not allowed.
	 * @throws InvocationTargetException
	 *             Exception with the target of the invocation.
	 * @throws StorageException
	 *             Exception thrown to the caller of each storage method if
	 *             there are problems handling the storage.
	 */
	public void executeWrite(final Object rewrittenDetachedArgument) throws NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException, StorageException {
		// Write parameters can refer to the detached read result under the name "#readResult".
		valuesRepository.put("#readResult", rewrittenDetachedArgument);
		final Method method = getAnnotatedMethod();
		MethodAnnotationReader reader = new MethodAnnotationReader(baseDAO.getClass(), method);
		final Method writeMethod = reader.getWriteMethodFromRemoveOperation();
		LOG.debug("Preparing to execute the write method: {}", writeMethod);

		// Unlike executeRead, the call arguments are always scanned again here, so hasEntity
		// reflects this method's parameters.
		this.hasEntity = extractParameterValuesFromMethodCall(method, entity);
		extractParameterValuesFromEntity(reader.getWriteParamNamesFromRemoveOperation());
		final Object[] parameters = getParameterValues(reader.getWriteParamNamesFromRemoveOperation());

		writeMethod.invoke(baseDAO, parameters);
	}

	/**
	 * Executes the remove method.
	 * 
	 * @throws IllegalAccessException
	 *             Exception when the authorization is not allowed.
	 * @throws InvocationTargetException
	 *             Exception with the target of the invocation.
	 * @throws StorageException
	 *             Exception thrown to the caller of each storage method if
	 *             there are problems handling the storage.
	 */
	public void executeRemove() throws IllegalAccessException, InvocationTargetException, StorageException {
		final Method method = getAnnotatedRemoveMethod();
		LOG.trace("Preparing to execute the remove method: {}", method.toString());
		MethodAnnotationReader reader = new MethodAnnotationReader(baseDAO.getClass(), method);
		extractParameterValuesFromEntity(reader.getMethodParamNamesFromParameterMetaAnnotationsIncludingEntity());
		final Object[] parameters = getParameterValues(reader.getMethodParamNamesFromParameterMetaAnnotationsIncludingEntity());
		method.invoke(baseDAO, parameters);
	}

	/**
	 * Retrieves the annotated method to read the entity.
	 * 
	 * @return Method from the {@link BaseDAO} to read the entity.
	 */
	private Method getAnnotatedMethod() {
		Method method = this.method;
		if (rightInterface != null) {
			// When several methods match, the last one in getMethods() order wins, and the JDK
			// does not specify that order.
			for (Method m : rightInterface.getMethods()) {
				if (m.isAnnotationPresent(annotation) && isParameterSameTypeAsEntity(m)) {
					method = m;
				}
			}
		}
		return method;
	}

	/**
	 * Retrieves the annotated remove method  to remove the entity.
	 * 
	 * @return Method from the {@link BaseDAO} to remove the entity.
	 */
	private Method getAnnotatedRemoveMethod() {
		Method method = this.method;
		if (rightInterface != null) {
			for (Method m : rightInterface.getMethods()) {
				if (isTheRightRemoveMethod(m)) {
					method = m;
				}
			}
		}
		return method;
	}

	/**
	 * Checks if the method is the correct remove method.
	 * 
	 * @param m Method to be checked.
	 * @return true if the method is correct 
	 */
	private boolean isTheRightRemoveMethod(Method m) {
		// Remove methods for these entity types are matched by the exact Method.toString()
		// signature, so changing their name, parameters, return type or throws clause makes them
		// unmatched. The branches are tested in this order, so an entity of several of these types
		// takes the first one. When nothing matches, this.method is kept.
		if (ComponentPresentation.class.isAssignableFrom(entity[0].getClass())) {
			return m.toString().equals("public abstract void com.telmerex.storage.dao.ComponentPresentationDAO.remove(int,int,int,com.telmerex.storage.util.ComponentPresentationTypeEnum) throws com.telmerex.broker.StorageException");
		} else if (BinaryMeta.class.isAssignableFrom(entity[0].getClass())) {
			return m.toString().equals("public abstract void com.telmerex.storage.dao.ItemDAO.removeBinary(int,int) throws com.telmerex.broker.StorageException");
		} else if(ItemMeta.class.isAssignableFrom(entity[0].getClass())){
			return m.toString().equals("public abstract void com.telmerex.storage.dao.ItemDAO.remove(int,int) throws com.telmerex.broker.StorageException");
		} else if(TaxonomyItem.class.isAssignableFrom(entity[0].getClass())){
			return m.toString().equals("public abstract void com.telmerex.storage.dao.TaxonomyDAO.remove(int,int) throws com.telmerex.broker.StorageException");
		}
		return m.isAnnotationPresent(annotation);
	}

	/**
	 * Verifies if one of the parameter types of the method accepts the entity.
	 * A {@link LinkInfo} entity is always accepted.
	 * 
	 * @param m
	 *            Method being verified, when searching the read method to use.
	 * @return <code>true</code> when a parameter type is assignable from the
	 *         entity type.
	 */
	private boolean isParameterSameTypeAsEntity(Method m) {
		// A LinkInfo entity accepts every annotated method, so the last annotated one found is
		// used.
		if (LinkInfo.class.isAssignableFrom(entity[0].getClass())) {
			return true;
		}
		Class<?>[] parameterTypes = m.getParameterTypes();
		boolean value = false;
		if (parameterTypes != null) {
			// The loop stops at the first parameter type that accepts the entity.
			for (int i = 0; i < parameterTypes.length && !value; i++) {
				value = parameterTypes[i].isAssignableFrom(entity[0].getClass());
			}
		}
		return value;
	}

	/**
	 * Extracts the parameter values from the arguments of the method call,
	 * following the {@link ParameterMeta} annotations of its parameters. The
	 * values extracted will be used later by the read and write operations.
	 * 
	 * @param method
	 *            Method to be used for write or remove operation.
	 * @param args
	 *            Arguments provided to the DAO method.
	 * @return <code>true</code> if there is an entity provided in the arguments
	 *         of the method being called.
	 */
	private boolean extractParameterValuesFromMethodCall(final Method method, final Object[] args) {
		LOG.debug("Extract parameter values from the method({}) call.", method);
		LOG.debug("Arguments: {}", (Object[]) args);
		boolean foundEntity = false;
		final Annotation[][] annotations = method.getParameterAnnotations();
		for (int i = 0; i < annotations.length; i++) {
			final Annotation[] paramAnnotations = annotations[i];
			for (final Annotation paramAnnotation : paramAnnotations) {
				if (paramAnnotation instanceof ParameterMeta) {
					final ParameterMeta parameterMeta = (ParameterMeta) paramAnnotation;
					final Object argument = getArgumentIfExist(args, i);
					if (parameterMeta.type() == ParameterType.ENTITY) {
						foundEntity = true;
						// Only the first ENTITY-typed argument is recorded, and its name only at
						// that point. Later ENTITY parameters, or an entity given to the
						// annotation constructor, are not replaced.
						if (!valuesRepository.containsKey(ParameterType.ENTITY)) {
							valuesRepository.put(ParameterType.ENTITY, argument);
							if (parameterMeta.name() != null) {
								valuesRepository.put(parameterMeta.name(), argument);
							}
						}
					} else {
						// Non-entity values overwrite earlier ones with the same name, including a
						// value stored by executeRead(String).
						valuesRepository.put(parameterMeta.name(), argument);
					}
				}
			}
		}
		LOG.debug("Found entity: {}", foundEntity);
		return foundEntity;
	}

	/**
	 * Extracts values from an entity, if needed. In some operations of
	 * TCDManager there is no need of an entity, or if it is needed, it will not
	 * be present on the first args of the method. That is why the user uses an
	 * annotation called {@link ParameterMeta} to find out the values.
	 * 
	 * @param paramNames
	 *            Parameters to find inside the entity. The names of the
	 *            parameters and the entity are extracted from the annotations
	 *            given.
	 * @throws IllegalArgumentException
	 *             Exception when the execution is given a wrong argument.
	 * @throws IllegalAccessException
	 *             Exception when the provided access is not allowed to the
	 *             entity.
	 * @throws InvocationTargetException
	 *             Exception with the target of the invocation.
	 * @throws StorageException
	 *             Exception thrown to the caller of each storage method if
	 *             there are problems handling the storage.
	 */
	private void extractParameterValuesFromEntity(final Object[] paramNames) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, StorageException {
		Object entity = valuesRepository.get(ParameterType.ENTITY);

		LOG.debug("Extract parameter values from entity ({}), according to the paramNames ({})", entity, paramNames);
		for (Object param : paramNames) {
			// Names already in the repository win over entity properties, including values taken
			// from the call arguments or set explicitly to null. A getter that returns null leaves
			// the name absent, so it is passed as null later.
			if (!valuesRepository.containsKey(param)) {
				// The exception is thrown only when a needed name is missing. If every name is
				// already known, no entity is required.
				if (entity == null) {
					LOG.warn("There is no entity {} to read parameter {}", ParameterType.ENTITY, param);
					throw new StorageException("There is no entity (" + ParameterType.ENTITY + ") to read parameter "
							+ param);
				}
				// Names not yet in the repository must be Strings, or this cast fails.
				Object value = extractParameterValueFromEntity(entity, (String) param);
				if (value != null) {
					valuesRepository.put(param, value);
				}
			}
		}
	}

	/**
	 * Extract a parameter value from an entity.
	 * 
	 * @param entity
	 *            Object where we want to extract the specific value.
	 * @param readParam
	 *            Parameter to be extracted.
	 * @return Object with the value from the specific parameter.
	 * @throws IllegalArgumentException
	 *             Exception when the value provided is not correct.
	 * @throws IllegalAccessException
	 *             Exception when the access to the parameter is not allowed.
	 * @throws InvocationTargetException
	 *             Exception with the target of the invocation.
	 */
	private Object extractParameterValueFromEntity(Object entity, final String readParam)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// A name that is not a bean property of the entity yields null and stays absent from the
		// repository.
		PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(entity.getClass(), readParam);
		if (pd != null) {
			Method method = pd.getReadMethod();
			return method.invoke(entity);
		}
		return null;
	}

	/**
	 * Retrieves from the repository of values, the parameters to execute the
	 * read, write or remove method.
	 * 
	 * @param paramNames
	 *            Names of the needed parameters.
	 * @return List of parameter values.
	 */
	protected Object[] getParameterValues(final Object[] paramNames) {
		LOG.debug("Get parameter values according to parameter names ({})", Arrays.toString(paramNames));
		final Object[] paramValues = new Object[paramNames.length];
		for (int i = 0; i < paramNames.length; i++) {
			// Missing names become null arguments; Method.invoke rejects null for a primitive
			// parameter with IllegalArgumentException.
			paramValues[i] = valuesRepository.get(paramNames[i]);
		}
		return paramValues;
	}

	/**
	 * Extracts an argument from a list of arguments provided.
	 * 
	 * @param args
	 *            List of arguments as Object[].
	 * @param i
	 *            Position of the needed argument.
	 * @return Extracted argument.
	 */
	private Object getArgumentIfExist(Object[] args, int i) {
		// When there are fewer arguments than annotated parameters, the missing ones read as null.
		if (args.length > i) {
			return args[i];
		}
		return null;
	}

	/**
	 * For operations that use the argument of the main method, we return this
	 * as some methods will use the argument or change it before passing it to
	 * read, write or remove methods.
	 * 
	 * @return The entity argument of the main method being called.
	 */
	public Object getArgument() {
		// This is null when built with a Method and no ENTITY-annotated argument has been found
		// yet.
		return valuesRepository.get(ParameterType.ENTITY);
	}

	/**
	 * @return Returns true if an entity is found.
	 */
	public boolean hasEntity() {
		return hasEntity;
	}
}
