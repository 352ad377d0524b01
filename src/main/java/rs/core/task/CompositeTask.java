package rs.core.task;

/**
 * A task made of its children: it finishes when they all have.
 */
public class CompositeTask extends Task {
}
