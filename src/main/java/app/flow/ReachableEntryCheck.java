package app.flow;

import app.function.TwoArgFunction;

public final class ReachableEntryCheck extends d2.i_2 implements TwoArgFunction  {

  public final StreamItem reference;
  public Object input;

  public ReachableEntryCheck(StreamItem reference, b2.e_2 continuation) {
    super(2, continuation);
    this.reference = reference;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    return ((ReachableEntryCheck) create((StreamItem) p1, (b2.e_2) p2))
        .invokeSuspend(Y1.A_2.a);
  }

  @Override
  public final b2.e_2 create(Object obj, b2.e_2 continuation) {
    // Every copy keeps the same reference item; only input differs per call.
    ReachableEntryCheck copy = new ReachableEntryCheck(reference, continuation);
    copy.input = obj;
    return copy;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    c2.a_2 coroutineSingletons = c2.a_2.COROUTINE_SUSPENDED;
    D1.a_2.T(obj);

    StreamItem item = (StreamItem) input;
    // Accepts only MeasuredItem entries at or before the reference time; equal offsets count, and
    // null input is rejected.
    return item instanceof MeasuredItem && item.timeOffset <= reference.timeOffset;
  }
}
