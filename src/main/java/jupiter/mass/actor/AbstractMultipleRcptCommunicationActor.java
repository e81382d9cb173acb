package jupiter.mass.actor;

import java.util.Iterator;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import pluto.log.ErrorSpoolLogger;

/**
 * Actor that sends a bundle in one transaction: splitRcptInfo drops the spools that do not parse or
 * whose content is not loaded, writes a start record for the rest and sets the sender (slot 6) and
 * the message (slot 4) of the bundle. The all_*_process methods write a record for every spool
 * left in PARSED_RCPT_INFO and empty it.
 */
abstract public class AbstractMultipleRcptCommunicationActor extends AbstractBufferedCommunicationActor
{
	public AbstractMultipleRcptCommunicationActor()
		throws Exception
	{
		super();
	}

	@Override
	protected String splitRcptInfo()
	{
		String domain = super.splitRcptInfo();
		ContentInfo content = null;
		Iterator iter = PARSED_RCPT_INFO.iterator();
		while (domain != null && iter.hasNext())
		{
			Object spool = iter.next();
			if (!parseMemberInfoOnly(spool))
			{
				iter.remove();
				continue;
			}
			if (content == null)
			{
				content = ContentInfoManager.getContentInfo(RCPT_ARRAY[1]);
			}
			if (content == null)
			{
				ErrorSpoolLogger.put(spool.toString().concat(" =>").concat(PARSING_RESULT_CONTENT_INFO_FAIL));
				iter.remove();
			}
		}
		if (content == null)
		{
			return(null);
		}
		all_start_process();
		RCPT_ARRAY[6] = content.getSenderEmail();
		RCPT_ARRAY[4] = content.getMessage(null, null, RCPT_ARRAY[0], RCPT_ARRAY[10]);
		return(domain);
	}

	@Override
	protected void all_start_process()
	{
		for (Object spool : PARSED_RCPT_INFO)
		{
			if (parseMemberInfoOnly(spool))
			{
				start_process(RCPT_ARRAY);
			}
		}
	}

	@Override
	protected void all_success_process()
	{
		for (Object spool : PARSED_RCPT_INFO)
		{
			if (parseMemberInfoOnly(spool))
			{
				success_process(RCPT_ARRAY);
			}
		}
		PARSED_RCPT_INFO.clear();
	}

	@Override
	protected void all_error_process()
	{
		for (Object spool : PARSED_RCPT_INFO)
		{
			if (parseMemberInfoOnly(spool))
			{
				error_process(RCPT_ARRAY);
			}
		}
		PARSED_RCPT_INFO.clear();
	}
}
