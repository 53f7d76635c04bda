/*
 * Lets a thread block on an asynchronous request. The result or error arrives through setResult or
 * setError, which store it under the object's lock and wake any waiters, while get waits on that
 * lock until one of them arrives or a timeout passes. cancel forwards to the attached request, so
 * setRequest must be called first for cancellation to have any effect.
 */
package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RequestFuture implements ResponseListener, ErrorListener,
    Future {
  private Request request;
  private boolean done = false;
  private Object result;
  private RequestError error;

  private RequestFuture() {
  }

  public static RequestFuture create() {
    return new RequestFuture();
  }

  public void setRequest(Request request) {
    this.request = request;
  }
  
  @Override
  public synchronized boolean cancel(boolean mayInterruptIfRunning) {
    if (request == null || isDone()) {
      return false;
    } else {
      request.cancel();
      return true;
    }
  }

  @Override
  public Object get() throws InterruptedException, ExecutionException {
    try {
      return awaitResult(null);
    } catch (TimeoutException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public Object get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    // The conversion truncates: 2 seconds becomes 2000 ms, but anything under 1 ms becomes 0,
    // which means no wait at all.
    return awaitResult(TimeUnit.MILLISECONDS.convert(timeout, unit));
  }
  
  /**
   * Checks before and after a single wait, so a value that already arrived is returned at once,
   * and an error wins over a result. A null timeout waits without limit; zero or less does not
   * wait, and if nothing has arrived it throws TimeoutException.
   */
  private synchronized Object awaitResult(Long timeoutMs) 
      throws InterruptedException, ExecutionException, TimeoutException {
    // if an error occurred then throw an exception
    if (error != null) {
      throw new ExecutionException(error);
    } else if (done) {
      return result;
    }
    
    // else we'll wait for a result
    if (timeoutMs == null) {
      wait(0);
    } else if (timeoutMs > 0) {
      wait(timeoutMs);
    }
    
    if (error != null) {
      throw new ExecutionException(error);
    } else if (!done) {
      throw new TimeoutException();
    }
    
    return result;
  }

  @Override
  public boolean isCancelled() {
    return (request == null) ? false : request.isCanceled();
  }

  @Override
  public synchronized boolean isDone() {
    // A cancelled request counts as done even when neither a result nor an error has arrived.
    return done || error != null || isCancelled();
  }

  @Override
  public synchronized void setResult(Object result) {
    done = true;
    this.result = result;
    notifyAll();
  }

  @Override
  public synchronized void setError(RequestError error) {
    this.error = error;
    notifyAll();
  }
}
