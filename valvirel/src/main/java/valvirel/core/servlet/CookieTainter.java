/*
 * Replaces servlet cookies with copies whose name, value, domain, path and comment strings carry
 * HTTP cookie taint data. It works in place on the caller's array, and only when the cookie taint
 * source is enabled.
 */
package valvirel.core.servlet;

import drlvm.unsafe.Inaccessible;

import valvirel.core.access.CookieAccess;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;

@Inaccessible
public class CookieTainter extends Tainter {
  public CookieTainter() {
    super(TaintSource.HTTP_COOKIE);
  }

  public void taintCookies(Object[] cookies) {
    if (cookies == null)
      return;

    // Replace each non-null cookie with a tainted copy.
    int size = cookies.length;
    // Empty arrays, and a disabled cookie taint source, leave the array untouched.
    if (size > 0 && TaintBackend.isTaintSourceEnabled(taintSource)) {
      TaintData currentTaintData = null;
      Object currentCookie;

      for (int i = 0; i < size; ++i) {
        currentCookie = cookies[i];
        if (currentCookie != null) {
          // The first non-null cookie gets fresh taint data and each later one gets a copy of the
          // previous cookie's data, so no two cookies share a TaintData object.
          currentTaintData = currentTaintData == null ? taintDataForString() : currentTaintData.copy();
          cookies[i] = taintCookie(currentCookie, currentTaintData);
        }
      }
    }
  }

  /**
   * The name uses the given taint data and every other string gets a copy, so each tainted string
   * owns its own TaintData. A null domain, path or comment is not set on the new cookie here.
   */
  public Object taintCookie(Object cookie, TaintData taintData) {
    CookieAccess cookieAccess = CookieAccess.get();
    Object taintedCookie = cookieAccess.newCookie(cookie,
        newTaintedString(cookieAccess.getName(cookie), taintData),
        newTaintedString(cookieAccess.getValue(cookie), taintData.copy()));

    String domain = cookieAccess.getDomain(cookie);
    if (domain != null) {
      cookieAccess.setDomain(taintedCookie, newTaintedString(domain, taintData.copy()));
    }

    String path = cookieAccess.getPath(cookie);
    if (path != null) {
      cookieAccess.setPath(taintedCookie, newTaintedString(path, taintData.copy()));
    }

    String comment = cookieAccess.getComment(cookie);
    if (comment != null) {
      cookieAccess.setComment(taintedCookie, newTaintedString(comment, taintData.copy()));
    }
    return taintedCookie;
  }

  public String newTaintedString(String str, TaintData taintData) {
    return TaintBackend.newTaintedString(str, taintData);
  }
}
