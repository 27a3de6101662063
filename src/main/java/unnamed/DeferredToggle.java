/*
 * Tracks a boolean whose change is first requested and later applied by commit(). While a request
 * is pending the toggle is unsettled. commit stores the applied value and clears the pending flag.
 */
package unnamed;

public final class DeferredToggle {

  private boolean committed = false;

  private boolean changePending = false;

  private boolean requested = false;

  public final boolean isChangePending() {
    return changePending;
  }

  public final boolean isCommitted() {
    return committed;
  }

  // Returns true while a change is pending or when the request differs from the committed value.
  public final boolean request(boolean requestedValue) {
    if (changePending) {
      requested = requestedValue;
      return true;
    }

    if (requestedValue != committed) {
      changePending = true;
      requested = requestedValue;
      return true;
    }
    return false;
  }

  /**
   * Clears any pending request, even one for a different value.
   */
  public final void commit(boolean committedValue) {
    committed = committedValue;
    changePending = false;
    requested = committedValue;
  }

  public final boolean isSettled() {
    return !changePending;
  }
}
