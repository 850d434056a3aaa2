package app.flow;

public interface SuspendingPredicate extends Filter {

  /**
   * Tests one item; the continuation is passed through for suspending evaluation.
   */
  Object evaluate(Object item, b2.e_2 continuation);
}
