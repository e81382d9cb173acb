package jupiter.common.pool;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jupiter.common.actor.BufferedCommunicationActor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.config.eMsSystem;
import pluto.util.recycle.BufferBin;
import pluto.util.recycle.Bufferable;

/**
 * A pool of actors that send the spools queued in it. The start builds every pool from the XML
 * named by the pool.config.file setting; a pool serves the domains it lists, the default pool
 * every other domain.
 */
public class BufferedAgentPool extends BufferBin {
	private static final Logger log = LoggerFactory.getLogger(BufferedAgentPool.class);

	// pools by name, domain -> pool, and the pool for unlisted domains
	private static Map<String,BufferedAgentPool> POOL_MAP = new LinkedHashMap<String,BufferedAgentPool>();
	private static Map<String,BufferedAgentPool> DOMAIN_MAP = new LinkedHashMap<String,BufferedAgentPool>();
	private static BufferedAgentPool DEFAULT_POOL = null;

	protected List<BufferedCommunicationActor> ACTORS = new LinkedList<BufferedCommunicationActor>();

	/**
	 * Reads the pool XML: per &lt;pool name class actor count delay rset default&gt; element one
	 * pool, which serves the domains of its &lt;domain&gt; children.
	 */
	public static synchronized void init(Object settings) throws Exception {
		String path = eMsSystem.getProperty("pool.config.file","conf/pool.xml");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
		NodeList pools = root.getElementsByTagName("pool");
		for (int i = 0; i < pools.getLength(); i++) {
			Element node = (Element) pools.item(i);
			String name = node.getAttribute("name");
			BufferedAgentPool pool = (BufferedAgentPool) Class.forName(node.getAttribute("class")).getDeclaredConstructor().newInstance();
			pool.inner_init(node, name);
			POOL_MAP.put(name, pool);
			NodeList domains = node.getElementsByTagName("domain");
			for (int j = 0; j < domains.getLength(); j++) {
				DOMAIN_MAP.put(domains.item(j).getTextContent().trim().toLowerCase(), pool);
			}
			if ("Y".equals(node.getAttribute("default"))) {
				DEFAULT_POOL = pool;
			}
			log.info("pool {} started with {} actors", name, node.getAttribute("count"));
		}
	}

	/**
	 * @return the pool that lists the domain, else the default pool
	 */
	public static BufferedAgentPool getAgentPool(String domain) {
		BufferedAgentPool pool = DOMAIN_MAP.get(domain.toLowerCase());
		return(pool == null ? DEFAULT_POOL : pool);
	}

	/**
	 * @return the pool with this name attribute, or null
	 */
	public static BufferedAgentPool getPoolByName(String name) {
		return(POOL_MAP.get(name));
	}

	/**
	 * Hands on the spools that every pool still holds back.
	 */
	public static void flushAll() throws Exception {
		for (BufferedAgentPool pool : POOL_MAP.values()) {
			pool.flush();
		}
	}

	/**
	 * Reads its element and starts its actors.
	 */
	protected void inner_init(Element TargetNode, String name) throws Exception {
		this.name = name;
		String actor_class = TargetNode.getAttribute("actor");
		int count = Integer.parseInt(TargetNode.getAttribute("count"));
		String delay = TargetNode.getAttribute("delay");
		Integer inter_delay = delay.length() < 1 ? null : Integer.valueOf(delay);
		String rset = TargetNode.getAttribute("rset");
		int rset_count = rset.length() < 1 ? 10 : Integer.parseInt(rset);
		ThreadGroup group = new ThreadGroup(name);
		for (int i = 0; i < count; i++) {
			BufferedCommunicationActor actor = (BufferedCommunicationActor) Class.forName(actor_class).getDeclaredConstructor().newInstance();
			actor.setParameter(this, group, i, inter_delay, rset_count);
			synchronized(ACTORS) {
				ACTORS.add(actor);
			}
			actor.execute();
		}
	}

	/**
	 * Queues the spool for the actors.
	 */
	public void registSpool(String domain, String spool) {
		push(spool);
	}

	/**
	 * Hands on what this pool holds back; this pool holds nothing back.
	 */
	protected void flush() {
	}

	@Override
	public void destroy(Bufferable actor) {
		synchronized(ACTORS) {
			ACTORS.remove(actor);
		}
		super.destroy(actor);
	}
}
