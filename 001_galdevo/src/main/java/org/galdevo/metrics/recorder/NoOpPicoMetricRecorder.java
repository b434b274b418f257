package org.galdevo.metrics.recorder;

/**
 * Connection-level network recorder whose every method does nothing, including init, handoff,
 * destroy and the TLS encryption and decryption hooks. PicoMetricRecorder.forSelector returns its
 * shared NOOP instance whenever metrics are disabled.
 */
public class NoOpPicoMetricRecorder implements PicoMetricRecorder {

  @Override
  public void init(long connectionId) {}

  @Override
  public void handOffMetrics() {}

  @Override
  public void recordBytesRead(int bytesRead) {}

  @Override
  public void recordMessageHandled(int dataAvailable) {}

  @Override
  public void recordMessageHandled(int bytesRead, int messagesRead, int dataAvailable) {}

  @Override
  public void recordBadMessageError() {}

  @Override
  public void recordWriteMessage(int bytesWritten, long messagesWritten) {}

  /**
   * destroy releases nothing, so calling it repeatedly or without init has no effect.
   */
  @Override
  public void destroy() {}

  @Override
  public void recordEncryptionMetrics(
      long connectionId, long messagesEncrypted, long encryptLatency) {}

  @Override
  public void recordDecryptionMetrics(
      long connectionId, long messagesDecrypted, long decryptLatency) {}
}
