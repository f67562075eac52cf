package com.telmerex.storage.persistence.undo.methodhandlers;

import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see com.telmerex.storage.annotations.RemoveOperation.
 * @see com.telmerex.storage.annotations.WriteOperation.
 */
public class MethodAnnotationReader {


	private final Logger LOG = LoggerFactory.getLogger(MethodAnnotationReader.class);

	private Method method;
	private Class<?> mainClass;

	/**
	 * Constructor to retrieve annotations using the original method.
	 * 
	 * @param mainClass
	 *            Main class of the undo method being called.
	 * @param method
	 *            Method being called, maybe containing annotations.
	 */
	public MethodAnnotationReader(final Class<?> mainClass, final Method method) {
		this.method = method;
		this.mainClass = mainClass;
	}

	/**
	 * Retrieves the read method from the annotated original method.
	 * 
	 * @return Retrieved annotated method.
	 * @throws NoSuchMethodException
	 *             Exception when the read method does not exist.
	 */
	public Method getReadMethodFromOperation() throws NoSuchMethodException {
		final Annotation[] annotations = method.getAnnotations();
		// Returns null only for a method with no annotations at all. Otherwise WriteOperation
		// takes precedence, and any other annotated method is read as a RemoveOperation.
		if (annotations.length > 0) {
			if (method.isAnnotationPresent(WriteOperation.class)) {
				return getReadMethodFromWriteOperation();
			} else {
				return getReadMethodFromRemoveOperation();
			}
		} else {
			LOG.debug("Method {} does not have the WriteOperation or RemoveOperation annotation.", method);
			return null;
		}
	}

	/**
	 * Retrieve the read method from the {@link WriteOperation} annotation.
	 * 
	 * @return Method specified as read method in the annotation.
	 * @throws NoSuchMethodException
	 *             Exception when the needed method does not exist.
	 */
	private Method getReadMethodFromWriteOperation() throws NoSuchMethodException {
		LOG.debug("Get read method from the WriteOperation annotation.");
		WriteOperation writeAnnotation = getWriteOperationAnnotation();
		final String readMethodName = writeAnnotation.readOperation();
		Class<?>[] readParamTypes = writeAnnotation.readParamTypes();
		// The read method is looked up on mainClass, not on the declaring class of the called
		// method, using the name and parameter types given in the annotation.
		return getAnnotatedMethod(mainClass, readMethodName, readParamTypes);
	}

	/**
	 * Retrieve the read method from the {@link RemoveOperation} annotation.
	 * 
	 * @return Method specified as read method in the annotation.
	 * @throws NoSuchMethodException
	 *             Exception when the needed method does not exist.
	 */
	private Method getReadMethodFromRemoveOperation() throws NoSuchMethodException {
		LOG.debug("Get read method from the RemoveOperation annotation.");
		RemoveOperation removeAnnotation = getRemoveOperationAnnotation();
		final String readMethodName = removeAnnotation.readOperation();
		Class<?>[] readParamTypes = removeAnnotation.readParamTypes();
		return getAnnotatedMethod(mainClass, readMethodName, readParamTypes);
	}

	/**
	 * Retrieve the write method from the {@link RemoveOperation} annotation.
	 * 
	 * @return Method specified as write method in the annotation.
	 * @throws NoSuchMethodException
	 *             Exception when the needed method does not exist.
	 */
	public Method getWriteMethodFromRemoveOperation() throws NoSuchMethodException {
		// Only meaningful for methods carrying RemoveOperation. No WriteOperation check is made
		// here.
		LOG.debug("Get write method from the RemoveOperation annotation.");
		RemoveOperation removeAnnotation = getRemoveOperationAnnotation();
		final String writeMethodName = removeAnnotation.writeOperation();
		Class<?>[] writeParamTypes = removeAnnotation.writeParamTypes();
		return getAnnotatedMethod(mainClass, writeMethodName, writeParamTypes);
	}

	/**
	 * Retrieve the list of parameters needed to execute the read methods.
	 * 
	 * @return List of parameters' names.
	 */
	public String[] getReadParamNamesFromOperation() {
		LOG.debug("Get list of parameters name from the annotation.");
		final Annotation[] annotations = method.getAnnotations();
		// Same precedence as getReadMethodFromOperation. A method with no annotations gives null.
		if (annotations.length > 0) {
			if (method.isAnnotationPresent(WriteOperation.class)) {
				return getReadParamNamesFromWriteOperation();
			} else {
				return getReadParamNamesFromRemoveOperation();
			}
		} else {
			return null;
		}
	}

	/**
	 * Retrieve the list of parameters needed to execute the read methods
	 * for a write operation.
	 * 
	 * @return List of parameters' names.
	 */
	public String[] getReadParamNamesFromWriteOperation() {
		LOG.debug("Get list of parameters name from the WriteOperation annotation.");
		WriteOperation writeAnnotation = getWriteOperationAnnotation();
		return writeAnnotation.neededParamNames();
	}

	/**
	 * Retrieve the list of parameters needed to execute the read methods
	 * for a remove operation.
	 * 
	 * @return List of parameters' names.
	 */
	public String[] getReadParamNamesFromRemoveOperation() {
		LOG.debug("Get list of parameters name from the RemoveOperation annotation.");
		RemoveOperation removeAnnotation = getRemoveOperationAnnotation();
		return removeAnnotation.neededParamNamesToRead();
	}

	/**
	 * Retrieve the list of parameters needed to execute the write methods
	 * for a remove operation.
	 * 
	 * @return List of parameters' names.
	 */
	public String[] getWriteParamNamesFromRemoveOperation() {
		LOG.debug("Get list of write parameters name from the RemoveOperation annotation.");
		RemoveOperation removeAnnotation = getRemoveOperationAnnotation();
		return removeAnnotation.neededParamNamesToWrite();
	}

	/**
	 * Read and retrieves the write operation from the annotation.
	 * 
	 * @return Write operation annotation to be read.
	 */
	private WriteOperation getWriteOperationAnnotation() {
		return method.getAnnotation(WriteOperation.class);
	}

	/**
	 * Read and retrieves the remove operation from the annotation.
	 * 
	 * @return Remove operation annotation to be read.
	 */
	private RemoveOperation getRemoveOperationAnnotation() {
		return method.getAnnotation(RemoveOperation.class);
	}

	/**
	 * Retrieve an annotated method with a full description (method name and
	 * class).
	 * 
	 * @param clazz
	 *            Class where the method can be found.
	 * @param methodName
	 *            Name of the requested method.
	 * @param paramTypes
	 *            Parameter types of the requested method.
	 * @return The {@link Method} requested.
	 * @throws NoSuchMethodException
	 *             Exception when the requested method does not exist.
	 */
	private Method getAnnotatedMethod(final Class<?> clazz, final String methodName, final Class<?>[] paramTypes)
			throws NoSuchMethodException {
		// getMethod finds only public methods, inherited ones included, and the parameter types
		// must match exactly. Otherwise it throws NoSuchMethodException.
		return clazz.getMethod(methodName, paramTypes);
	}
	
	/**
	 * Retrieves the names of the parameters annotated within the method and the
	 * entity annotated parameter name (i.e. ParameterType.ENTITY). Because in
	 * many cases the annotated parameter is not the first one retrieved by the
	 * {@link Class#getMethods()} and {@link Method#getParameterTypes()}, the
	 * algorithm follows this explanation: <br/>
	 * <ol>
	 * <li>Retrieve array of array of annotations.</li>
	 * <li>Iterate through each array of annotations to find the annotated
	 * parameter.</li>
	 * <li>Verify the type of the annotation is parameter meta.</li>
	 * <li>In case the parameter annotated is an entity, then it is added and
	 * returned as name of the parameter, otherwise it's name will be adde as
	 * the value of the annotation.</li>
	 * </ol>
	 * 
	 * @return A list of the parameter names, it can include the entity
	 *         parameter name.
	 */
	public Object[] getMethodParamNamesFromParameterMetaAnnotationsIncludingEntity() {
		LOG.debug("Get list of all the names of the annotated parameters of the method {}.", method);
		List<Object> paramNames = new ArrayList<Object>();
		// One array per parameter in declaration order, empty for a parameter without annotations.
		// The result keeps that order.
		Annotation[][] annotations = method.getParameterAnnotations();
		for(Annotation[] paramAnnotations : annotations) {
			if(paramAnnotations != null) {
				for(Annotation paramAnnotation : paramAnnotations) {
					// Annotation instances are runtime proxies, hence the assignability check on
					// the interface instead of comparing classes.
					if(paramAnnotation != null && ParameterMeta.class.isAssignableFrom(paramAnnotation.getClass())) {
						// Parameters without ParameterMeta add nothing, so result positions need
						// not match parameter positions. For example, (a, @ParameterMeta b) gives
						// a single entry.
						if(((ParameterMeta) paramAnnotation).type() == ParameterType.NON_ENTITY) {
							paramNames.add(((ParameterMeta) paramAnnotation).name());
						} else if(((ParameterMeta) paramAnnotation).type() == ParameterType.ENTITY) {
							// For the entity parameter the enum constant itself is added, not a
							// name. Callers must tell it apart from the String names by type.
							paramNames.add(ParameterType.ENTITY);
						}
					}
				}
			}
		}
		LOG.trace("Retrieved the list of param names for the annotation including Entity, if there is one: {}", Arrays.toString(paramNames.toArray(new Object[0])));
		return paramNames.toArray(new Object[0]);
	}
}
