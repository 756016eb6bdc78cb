/*
 * Marker annotation for functions, kept at runtime for reflection.
 */
package app.annotations

@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class RuntimeMethodAnnotation
