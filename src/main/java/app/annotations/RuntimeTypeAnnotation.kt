/*
 * Marker annotation for classes, kept at runtime for reflection.
 */
package app.annotations

@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class RuntimeTypeAnnotation
