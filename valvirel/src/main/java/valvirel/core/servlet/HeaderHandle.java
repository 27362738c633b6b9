/*
 * Adds the configured header rules' headers to servlet responses and records their lower-cased
 * names in the thread event state. removeInjectedHeader can later drop a name from that set.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import java.util.HashSet;

import valvirel.core.access.ServletResponseAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.jaf.HeaderRule;
import valvirel.core.jaf.header.HeaderBackend;

@Inaccessible
class HeaderHandle {
  private final HeaderBackend attachedBackend = new HeaderBackend();

  boolean isRuleEnabled() {
    return attachedBackend.isRuleEnabled();
  }

  void setResponseHeader(Object response, String headerName, String headerValue) {
    ServletResponseAccess.get().setHeader(response, headerName, headerValue);
  }

  void setResponseHeaders(Object response) {
    for (HeaderRule rule : getHeaderRules()) {
      String headerName = rule.getHeaderName();
      setResponseHeader(response, headerName, rule.getHeaderValue());
      rule.logEvent(headerName);
    }
  }

  HeaderRule[] getHeaderRules() {
    return attachedBackend.getRulesArray();
  }

  private HashSet<String> getHeaderNames() {
    HashSet<String> headerNames = new HashSet<String>();
    HeaderRule[] rules = getHeaderRules();
    for (HeaderRule rule : rules) {
      headerNames.add(rule.getHeaderNameInLowerCase());
    }
    return headerNames;
  }

  /**
   * Does nothing when the rule is disabled. Otherwise it sets and logs each header, then stores
   * the names as a new HashSet, which removeInjectedHeader relies on being mutable.
   */
  void setHttpResponseHeaders(Object response, ThreadEvent event) {
    if (isRuleEnabled()) {
      setResponseHeaders(response);
      event.setState(ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS, getHeaderNames());
    }
  }

  /**
   * Matching ignores case because the stored names are lower-cased. Returns true only when the
   * name was in the set, and false when there is no current event or no stored set.
   */
  boolean removeInjectedHeader(String headerName) {
    ThreadEvent currentEvent = ServletServiceEvent.getCurrentEvent();
    if (currentEvent != null) {
      Object injectedHeaderNames = ServletServiceEvent.getCurrentStateValue(currentEvent, ServletServiceEventKeys.INJECTED_HTTP_RESPONSE_HEADERS);
      if (injectedHeaderNames != null) {
        // Removing from the set held in the event state means later calls in the same request no
        // longer find the name.
        return ((HashSet<?>) injectedHeaderNames).remove(headerName.toLowerCase());
      }
    }
    return false;
  }
}
