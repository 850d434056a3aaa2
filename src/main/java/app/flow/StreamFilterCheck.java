package app.flow;

import app.function.TwoArgFunction;

public final class StreamFilterCheck extends d2.i_2 implements TwoArgFunction {
  public Object input;


  @Override
  public final Object invoke(Object p1, Object p2) {
    return ((StreamFilterCheck)create((StreamItem)p1, (b2.e_2)p2)).invokeSuspend(Y1.A_2.a);
  }

  @Override
  public final b2.e_2 create(Object obj, b2.e_2 continuation) {
    // Each call gets a fresh copy, so input is never shared.
    StreamFilterCheck copy = new StreamFilterCheck(2, continuation);
    copy.input = obj;
    return copy;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    c2.a_2 coroutineSingletons = c2.a_2.COROUTINE_SUSPENDED;
    D1.a_2.T(obj);
    // Passes every item except FilterTarget instances; null input is not an instance, so it
    // passes.
    return !((StreamItem) this.input instanceof FilterTarget);
  }

  public StreamFilterCheck(int length, b2.e_2 continuation) {
    super(length, continuation);
  }
}
