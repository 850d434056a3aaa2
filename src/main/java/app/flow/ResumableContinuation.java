package app.flow;

/**
 * Resuming re-enters the owner's execute with this same object, so labelBits and result travel
 * with it.
 */
public final class ResumableContinuation extends d2.c_2 {

  public final CoroutineRunner owner;

  public t2.q_2 state;
  public Object value;
  public CoroutineRunner runner;

  public int labelBits;
  public Object result;

  public ResumableContinuation(CoroutineRunner owner, b2.e_2 parent) {
    super(parent);

    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object value) {
    result = value;

    // The sign bit marks this continuation as resumed.
    labelBits |= Integer.MIN_VALUE;

    return CoroutineRunner.execute(owner, null, this);
  }
}
