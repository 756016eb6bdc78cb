package app.job

/**
 * A [Job] subtype that declares no members of its own.
 */
public interface ParentJob : Job
