/*
 * Tracks message IDs marked read locally. begin puts an ID in pending, complete moves it to
 * confirmed and fail drops it; isRead and unread count both sets as read.
 */
package com.evtaren.parent;

import java.util.HashSet;
import java.util.Set;

/** Preserves local read progress while an acknowledgement is in flight. */
final class ReadReceiptState {
  private final Set<String> pending = new HashSet<>();
  private final Set<String> confirmed = new HashSet<>();

  boolean begin(String id, boolean reportedRead) {
    // Returns false for empty IDs or IDs already read, so a repeat call does not start a second
    // acknowledgement.
    if (id == null || id.isEmpty() || isRead(id, reportedRead)) return false;
    pending.add(id);
    return true;
  }

  boolean isRead(String id, boolean reportedRead) {
    return reportedRead || pending.contains(id) || confirmed.contains(id);
  }

  void complete(String id) {
    pending.remove(id);
    confirmed.add(id);
  }

  void fail(String id) { pending.remove(id); }

  int unread(int total, Set<String> ids) {
    int result = Math.max(0, total);
    // For example, a total of 5 with two read IDs gives 3; the result never goes below zero.
    for (String id : ids) if (isRead(id, false)) result -= 1;
    return Math.max(0, result);
  }

  void reset() {
    pending.clear();
    confirmed.clear();
  }
}
