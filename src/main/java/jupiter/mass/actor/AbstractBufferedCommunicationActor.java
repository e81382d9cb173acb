/*
 * Runs an SMTP sender actor on its own thread: it pulls bundled recipient spools from a shared
 * BufferBin and hands each one to a subclass's work(). setParameter must be called first, because
 * it binds the bin, names the actor and creates the worker thread that execute() starts. run()
 * loops while alive, pops one item into RCPT_TO, calls work() and closes the connection after
 * every pass. setEnd() clears alive to stop the loop, after which destroy() returns the actor to
 * its bin. Subclasses use splitRcptInfo and parseMemberInfoOnly to fill RCPT_ARRAY, and the
 * *_process hooks to record results.
 */
package jupiter.mass.actor;

import java.util.concurrent.atomic.AtomicInteger;

import jupiter.common.actor.BufferedCommunicationActor;
import jupiter.common.communicator.SmtpCommunicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.ErrorSpoolLogger;
import pluto.mail.SendState;
import pluto.util.PlutoLinkedList;
import pluto.util.StringConvertUtil;
import pluto.util.recycle.BufferBin;
import pluto.util.recycle.Bufferable;

import venus.spool.common.parser.MultiSpoolTokenizer;
import venus.spool.common.parser.SpoolAnalyzer;

abstract public class AbstractBufferedCommunicationActor
	extends SmtpCommunicator
	implements BufferedCommunicationActor, Bufferable
{
	private static final Logger log = LoggerFactory.getLogger(AbstractBufferedCommunicationActor.class);
	
	// 한번에 Actor 가 받는 수신자의 갯수
	public final static int RCPT_CONTAIN_LIMIT=5;
	public static final String PARSING_RESULT_OK = "OK";
	public static final String PARSING_RESULT_CONTENT_INFO_FAIL = "UNREGIST CONTENT INFO";
	
	// WORK 내부에서 이용할 RCPT 배열
	protected String [] RCPT_ARRAY=new String[19];
	
	// WORK 내부에서 이용할 Buffer Bin 객체 
	protected BufferBin INNER_BUFFERED_BIN=null;
	
	/**
	 * setEnd() can clear this from a thread other than the worker; volatile makes that change
	 * visible to the loops in run().
	 */
	protected volatile boolean alive=false;
		
	private Thread inner_worker=null;
	
	/**
	 * Milliseconds that subclasses pass to Thread.sleep before reconnecting; 0, which is also the
	 * value when setParameter gets null, means no pause.
	 */
	protected int connection_delay=0;
		
	protected int rset_count=10;
	
	// 1 수신자에 여러명이 있는 경우 분리하기 위해서 이용함...
	protected PlutoLinkedList PARSED_RCPT_INFO=null;
	
	// 1 수신자에 여러명이 있는 경우 분리하기 위해서 이용함...
	protected MultiSpoolTokenizer RCPT_INFO_TOKEN=null;
	
	// 수신자 문자열을 분석하기 위해서 사용함...
	protected SpoolAnalyzer SPOOL_ANALYZER=null;
	
	/**
	 * Shared by every actor instance; run() replaces it with a fresh counter whenever it finds the
	 * buffer empty.
	 */
	protected static AtomicInteger totalSendCount = new AtomicInteger(0);
	protected static Integer spareMinute = 0;

	
	public AbstractBufferedCommunicationActor()
		throws Exception
	{
		super(false);
		
		PARSED_RCPT_INFO=new PlutoLinkedList();
		RCPT_INFO_TOKEN=new MultiSpoolTokenizer("<*>");
		SPOOL_ANALYZER=SpoolAnalyzer.getSpoolAnalyzer();
	}
	
	/**
	 * BufferBin 을 설정합니다.
	 */
	@Override
	public void setBufferBin(BufferBin bin)
	{
		INNER_BUFFERED_BIN=bin;
	}
	
	@Override
	public void setParameter(BufferBin bin,ThreadGroup group,int name_idx,Integer inter_delay,int rset)
	{
		// For example, a bin named MASS with index 3 gives MASS_Worker_3, which is used for both
		// the actor and its thread.
		String name = bin.getName()+"_Worker_"+String.valueOf(name_idx);
		this.setBufferBin(bin);
		this.setName(name);
		connection_delay=(inter_delay==null?0:inter_delay.intValue());
		if (log.isDebugEnabled())
		{
			log.debug(name+"=>INIT ORG SLEEP VALUE:"+inter_delay);
			log.debug(name+"=>INIT CONVERT SLEEP VALUE:"+this.connection_delay);
		}
		rset_count=rset;
		AGENT_IDX=name_idx;
		// The thread runs this actor's run() but is only started by execute(), so setParameter
		// must come before execute().
		this.inner_worker=new Thread(group,this,name);
	}
	
	
	@Override
	public void execute()
	{
		this.inner_worker.start();
	}
	
	@Override
	public void destroy()
	{
		log.error(" Call destroy Method... from : "+Thread.currentThread().getName());
		
		
		clean();
		
		// Hands the actor back to its bin after clean() has reset its per-send state and closed
		// the connection.
		INNER_BUFFERED_BIN.destroy(this);
	}

	@Override
	public void setEnd()
	{
		log.error(" Call setEnd Method... from : "+Thread.currentThread().getName());
		
		alive=false;
		// Wakes any thread waiting on this actor's monitor; run() does the same when it starts.
		synchronized(this)
		{
			notifyAll();
		}
	}
	
	@Override
	public void setDomain(String domain){}
	
	/**
	 * 현재 비지니스에 해당한 자원을 초기화 합니다.
	 */
	@Override
	public void clean()
	{
		sendState.reset();
		domain=null;
		RCPT_TO=null;
		super.close();
	
	}
	
	/**
	 * 실제 비지니스로직이 동작하는 부분입니다.
	 */
	@Override
	public void run()
	{
		// alive is set before notifyAll, so a thread woken here already sees the actor as running.
		alive=true;
		synchronized(this)
		{
			notifyAll();
		}
		
		int bufferSize = 0;
		
		while(alive)
		{	
			// 버퍼가 비어 있으면 누적 발송 건수와 여유 시간을 초기화한다.
			bufferSize = INNER_BUFFERED_BIN.getBufferSize();
			log.debug("getBufferSize()... bufferSize: {}", bufferSize);
			if( bufferSize < 1 ){
				log.debug("Buffer is empty...");
				spareMinute = 0;
				totalSendCount = new AtomicInteger(0);
			}
			
			// Keeps popping until an item arrives or setEnd() clears alive; if the loop stops with
			// nothing popped, the continue below re-checks alive and the outer loop exits.
			while( RCPT_TO==null && (alive)  )
			{
				RCPT_TO=INNER_BUFFERED_BIN.popup();
			}
		
			if (RCPT_TO==null){
				continue;
			}
			
			try
			{	
				work();
			}
			catch(Throwable error)
			{
				log.error(" is catch Throwable : "+error.toString());
				log(StringConvertUtil.exToString(this.getName(),error));
				// Code 99 marks an unexpected failure, and all_error_process lets the subclass
				// record it for the recipients it holds.
				sendState.set(error.toString(),"99");
				all_error_process();
				
				// ThreadDeath ends the loop instead of being swallowed, so the actor still reaches
				// destroy().
				if (error instanceof ThreadDeath){
					alive=false;
				}
			}
			finally
			{
				// Runs after each work() pass, whether it succeeded or failed, so no SMTP session
				// carries over into the next wait on the buffer.
				closeConnection();
			}
			
			if (!alive){
				break;
			}
		}
		log(this.getName()+" is die....");
		this.destroy();
	}
	
	protected abstract void work()
		throws Exception
	;

	@Override
	public void log(String log)
	{
		INNER_BUFFERED_BIN.log(log);		
	}
	
	abstract protected void all_start_process();

	abstract protected void all_success_process();

	abstract protected void all_error_process();

	/**
	 * The success, start and error records differ only in what they pass to resultLog: start uses
	 * 54/00 with level 1, success uses 54/10 with LEVEL_ACCEPTED, and error uses 55 with the code
	 * and level held in sendState.
	 */
	protected void success_process(String [] _AGENT_ARRAY_)
	{
		this.resultLog(_AGENT_ARRAY_,"54","10",sendState.getMESSAGE(),SendState.LEVEL_ACCEPTED,sendState.getMGS_SEQ());
	}
	
	protected void start_process(String [] _AGENT_ARRAY_)
	{
		this.resultLog(_AGENT_ARRAY_,"54","00","250 Start",(short)1,sendState.getMGS_SEQ());
	}
	
	
	protected void error_process(String [] _AGENT_ARRAY_)
	{
		this.resultLog(_AGENT_ARRAY_,"55",sendState.getRETURN_CODE(),sendState.getMESSAGE(),sendState.getLogLevel(),sendState.getMGS_SEQ());
	}
	
	

	/**
	 * 스풀 문자열에서 회원 정보만 분석하여 RCPT 배열에 채웁니다.<br>
	 * 실패하면 에러 스풀로 기록하고 false 를 돌려줍니다.
	 */
	protected boolean parseMemberInfoOnly(Object target)
	{
		try
		{
			SPOOL_ANALYZER.parse(target.toString());			
			
			// 0 : sendType
			// 1 : postId
			// 2 : memberId
			// 3 : tokenId
			// 4 : contents
			// 5 : nextSpool
			// 6 : error
			// 7 : domain
			// 9 : step
			// 10 : listTable
			// 11 : encrypt
			RCPT_ARRAY[0]=SPOOL_ANALYZER.getSendType();
			RCPT_ARRAY[1]=SPOOL_ANALYZER.getPostID();
			RCPT_ARRAY[2]=SPOOL_ANALYZER.getMemberID();
			RCPT_ARRAY[9]=SPOOL_ANALYZER.getStep();
			
			RCPT_ARRAY[3]=SPOOL_ANALYZER.getTokenID();
			
			//domain 정보...
			RCPT_ARRAY[7]=SPOOL_ANALYZER.getDomain();
			
			//리스트 테이블
			RCPT_ARRAY[10]=SPOOL_ANALYZER.getListTable();
			
			//TOKEN ENCRYPT
			RCPT_ARRAY[11]= SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT");
			
			// The step is raised before compose(), so slot 5 is composed after the analyzer has
			// moved on to the next step, while slot 9 keeps the value read before the increment.
			SPOOL_ANALYZER.setStep(SPOOL_ANALYZER.getIntStep()+1);
			
			//다음 단계의 스풀이 존재한다면,
			if(SPOOL_ANALYZER.isNextSpoolValid()){
				RCPT_ARRAY[5]=SPOOL_ANALYZER.compose();
			} else {
				RCPT_ARRAY[5] = null;
			}
			return(true);
		}
		catch(Exception e)
		{
			if (log.isDebugEnabled()){
				log.error(target.toString(),e);
			}
			log("error=>".concat(StringConvertUtil.exToString(e)));
			// On failure only slot 6 is written, so the other slots can still hold values from an
			// earlier recipient.
			RCPT_ARRAY[6]=e.toString();
			ErrorSpoolLogger.put(target.toString().concat(" =>").concat(e.toString()));
			return(false);
		}
	}

	/**
	 * 하나로 묶여진 수신자를 분리하여 PARSED_RCPT_INFO 에 담고,
	 * Domain 값을 돌려줌
	 * <br>
	 * @return domain, 분리된 수신자가 없거나 실패하면 null
	 */
	protected String splitRcptInfo(){
		try{
			// Splits on the <*> separator and drops blank tokens, so a bundle that holds only
			// separators returns null, the same as a parse error.
			RCPT_INFO_TOKEN.parse(RCPT_TO.toString());
			PARSED_RCPT_INFO.clear();
			String NEXT;
			while(RCPT_INFO_TOKEN.hasMoreTokens()){
				NEXT=RCPT_INFO_TOKEN.nextToken();
				if (NEXT.trim().length()<1){
					continue;
				}
				PARSED_RCPT_INFO.add(NEXT);
			}
			if (PARSED_RCPT_INFO.size()==0){
				return(null);
			}
			return(RCPT_INFO_TOKEN.getDomain());
		}
		catch(Exception e){
			if (log.isDebugEnabled()){
				log.error(RCPT_TO.toString(),e);
			}
			ErrorSpoolLogger.put(RCPT_TO.toString().concat(" =>").concat(e.toString()));
			return(null);
		}
		finally
		{
			// RCPT_TO is cleared on every outcome, so the caller's next loop pops a fresh item
			// instead of reprocessing this one.
			RCPT_TO=null;
		}
	}

}
