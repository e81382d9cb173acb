package jupiter.mass.actor;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import pluto.log.ErrorSpoolLogger;

/**
 * Actor that handles the recipients of a bundle one by one: parseRcptInfo fills RCPT_ARRAY for one
 * spool, with the sender (slot 6) and the whole message (slot 4) from the campaign's ContentInfo.
 */
abstract public class AbstractSingleRcptCommunicationActor extends AbstractBufferedCommunicationActor
{
	public AbstractSingleRcptCommunicationActor()
		throws Exception
	{
		super();
	}

	/**
	 * Fills RCPT_ARRAY from the spool and its campaign's content. A spool that does not parse or
	 * whose content is not loaded goes to the error spool log.
	 * @return false when RCPT_ARRAY could not be filled
	 */
	protected boolean parseRcptInfo(Object spool)
	{
		if (!parseMemberInfoOnly(spool))
		{
			return(false);
		}
		ContentInfo content = ContentInfoManager.getContentInfo(RCPT_ARRAY[1]);
		if (content == null)
		{
			RCPT_ARRAY[6] = PARSING_RESULT_CONTENT_INFO_FAIL;
			log(PARSING_RESULT_CONTENT_INFO_FAIL.concat(":").concat(String.valueOf(RCPT_ARRAY[1])));
			ErrorSpoolLogger.put(spool.toString().concat(" =>").concat(PARSING_RESULT_CONTENT_INFO_FAIL));
			return(false);
		}
		RCPT_ARRAY[12] = SPOOL_ANALYZER.getProperty("ROW_ID");
		RCPT_ARRAY[13] = SPOOL_ANALYZER.getProperty("OS");
		RCPT_ARRAY[14] = SPOOL_ANALYZER.getProperty("NOTI_FLAG");
		RCPT_ARRAY[6] = content.getSenderEmail();
		RCPT_ARRAY[4] = content.getMessage(RCPT_ARRAY[3], RCPT_ARRAY[2], RCPT_ARRAY[0], RCPT_ARRAY[10]);
		return(true);
	}

	/**
	 * The connection, HELO or MAIL FROM failed: records the error for this recipient and ends the
	 * session.
	 */
	protected void _error_process()
	{
		error_process(RCPT_ARRAY);
		closeConnection();
	}

	/**
	 * Gives every spool left in PARSED_RCPT_INFO a start and an error record with the current state.
	 */
	protected void parsedListAllErrorProcess()
	{
		while (PARSED_RCPT_INFO.size() > 0)
		{
			if (parseRcptInfo(PARSED_RCPT_INFO.removeFirst()))
			{
				start_process(RCPT_ARRAY);
				error_process(RCPT_ARRAY);
			}
		}
	}

	@Override
	protected void all_start_process()
	{
		start_process(RCPT_ARRAY);
	}

	@Override
	protected void all_success_process()
	{
		success_process(RCPT_ARRAY);
	}

	@Override
	protected void all_error_process()
	{
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	}
}
