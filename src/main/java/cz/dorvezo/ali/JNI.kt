package cz.dorvezo.ali

/** Marks a member that the native engine calls, so it must keep its name and signature. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class JNI
