/*
 * Checks hostname resolution against the DNS lookup backend before the JDK resolver runs. A
 * forward lookup that is not allowed fails with an UnknownHostException whose message reads like
 * an ordinary resolver failure. An allowed lookup is passed to InetAddress or the name service
 * through the access wrappers. For reverse lookups, the backend is asked about the address's text
 * form.
 */
package valvirel.core.dns;

import java.net.UnknownHostException;

import valvirel.core.access.DNSNameServiceAccess;
import valvirel.core.access.InetAddressAccess;
import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.trampolines.DNSLookupTrampoline;

public final class CommonDNSLookupTrampolineImpl extends DNSLookupTrampoline {

	private static final DNSLookupBackend DNS_LOOKUP_BACKEND = DNSLookupBackend.getBackend();
	
	private static void verifyDNSLookupIsAllowed(String host) throws UnknownHostException {
		if (!DNS_LOOKUP_BACKEND.isLookupAllowed(host)) {
			throw new UnknownHostException(host + ": Name or service not known") ;
		}
	}
	
	@Override
	protected Object getByNameImpl(String value) throws UnknownHostException {
		verifyDNSLookupIsAllowed(value);
		return InetAddressAccess.get().getByName(value) ;
	}
	
	@Override
	protected Object[] getAllByNameImpl(String value) throws UnknownHostException {
		verifyDNSLookupIsAllowed(value);
		return InetAddressAccess.get().getAllByName(value) ;
	}
	
	@Override
	protected String getCanonicalHostNameImpl(Object inetaddress) throws UnknownHostException {
		verifyDNSLookupIsAllowed(InetAddressAccess.get().getHostAddress(inetaddress));
		return InetAddressAccess.get().getCanonicalHostName(inetaddress) ;
	}
	
	@Override
	protected String getHostFromNameServiceImpl(Object inetaddress, boolean reversed) {
		String hostname = InetAddressAccess.get().getHostAddress(inetaddress);
		if (DNS_LOOKUP_BACKEND.isLookupAllowed(hostname)) {
			return InetAddressAccess.get().getHostFromNameService(inetaddress, reversed) ;
		} else {
			return hostname ;
		}
	}	
	
	@Override
	protected Object[] lookupAllHostAddrImpl(Object nameServiceImpl, String host) throws UnknownHostException {
		if (DNS_LOOKUP_BACKEND.isLookupAllowed(host)) {
			return DNSNameServiceAccess.get().lookupAllHostAddr(nameServiceImpl, host) ;
		} else {
			throw new UnknownHostException(host + ": Name or service not known") ;		
		}
	}
	
}
