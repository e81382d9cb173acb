package jupiter.common.pool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jupiter.mass.actor.AbstractBufferedCommunicationActor;

/**
 * Gathers the spools of one domain into bundles joined by "&lt;*&gt;", at most
 * AbstractBufferedCommunicationActor.RCPT_CONTAIN_LIMIT spools to a bundle, and queues a bundle
 * when it is full. flush queues the partial ones.
 */
public class FixedDomainBufferedAgentPool extends BufferedAgentPool {
	private final static String DELIM = "<*>";

	// domain -> the spools of its partial bundle
	private Map<String,List<String>> BUNDLE_MAP = new HashMap<String,List<String>>();

	@Override
	public void registSpool(String domain, String spool) {
		synchronized(BUNDLE_MAP) {
			List<String> bundle = BUNDLE_MAP.computeIfAbsent(domain, k -> new ArrayList<String>());
			bundle.add(spool);
			if (bundle.size() < AbstractBufferedCommunicationActor.RCPT_CONTAIN_LIMIT) {
				return;
			}
			BUNDLE_MAP.remove(domain);
			push(String.join(DELIM, bundle));
		}
	}

	@Override
	protected void flush() {
		synchronized(BUNDLE_MAP) {
			for (List<String> bundle : BUNDLE_MAP.values()) {
				push(String.join(DELIM, bundle));
			}
			BUNDLE_MAP.clear();
		}
	}
}
