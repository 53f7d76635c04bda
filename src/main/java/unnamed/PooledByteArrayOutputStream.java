package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
  private static final int DEFAULT_BUFFER_SIZE = 256;
  private final ByteArrayPool pool;

  public PooledByteArrayOutputStream(ByteArrayPool pool) {
    this(pool, DEFAULT_BUFFER_SIZE);
  }
  
  public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
    this.pool = pool;
    // The pool is asked for at least DEFAULT_BUFFER_SIZE bytes, so a requested size of 64 still
    // asks for 256.
    this.buf = pool.getBuf(Math.max(size, DEFAULT_BUFFER_SIZE));
  }
  
  @Override
  public void close() throws IOException {
    // The buffer goes back to the pool and is cleared, so a write after close fails on the null
    // buffer.
    pool.returnBuf(buf);
    buf = null;
    
    super.close();
  }
  
  @Override
  public void finalize() {
    // Hand the buffer back to the pool.
    pool.returnBuf(buf);
  }
  
  /**
   * Before a write that would overflow, takes a pooled buffer twice the needed length. For
   * example, count 200 plus 100 new bytes asks for 600.
   */
  private void grow(final int additionLength) {
    if ((count + additionLength) > buf.length) {
      /* 
       * Take a buffer twice the needed size from the pool, copy the
       * data over and return the old buffer.
       */
      final byte[] newbuf = pool.getBuf((count + additionLength) * 2);
      System.arraycopy(buf, 0, newbuf, 0, count);
      pool.returnBuf(buf);
      buf = newbuf;
    }
  }
  
  @Override
  public synchronized void write(byte[] buffer, int offset, int len) {
    grow(len);
    super.write(buffer, offset, len);
  }

  @Override
  public synchronized void write(int oneByte) {
    grow(1);
    super.write(oneByte);
  }
}
