package com.telmerex.broker;

import com.telmerex.configuration.ConfigurationException;
import com.telmerex.naming.CDInitialContextFactory;
import com.telmerex.util.LoggingThread;
import com.telmerex.util.TelmerexRMISocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ASPBroker can run asynchronously, it sets up the RMI channel listener, and then simply does nothing.
 * It takes care of RMI connectivity.
 */

@Deprecated
public class ASPBroker extends Broker implements Runnable
{
	private static Logger log = LoggerFactory.getLogger(ASPBroker.class);

	//if we have it, we'll use it
	private static ASPBroker instance = null;

	private static final String RMI_LISTENER_PORT = "-rmiListenerPort=";

	private ASPBroker() throws ConfigurationException
	{
		super();
		log.debug("ASPBroker constructed");
	}

	/**
	 * The class lock makes creation happen once. If configuration fails, instance stays null and
	 * null is returned, so the next call tries again.
	 */
	public synchronized static Broker getInstance()
	{
		if (instance == null)
		{
			try
			{
				instance = new ASPBroker();
			}
			catch (ConfigurationException e)
			{
				log.error("Could not load Broker Configuration, using default values where possible.", e);
			}
		}
		return instance;
	}

	/**
	 * This cleans up any static references held by this class.
	 */
	public void flushInstance()
	{
		log.warn("FlushInstance called, instance will need to be restarted!");
		// The singleton is cleared before the naming context is released, so a later getInstance
		// builds a fresh broker.
		flushClassInstance();
		new CDInitialContextFactory().releaseInitialContext();
	}

	/**
	 * Releases the singleton instance
	 */
	private synchronized static void flushClassInstance()
	{
		instance = null;
	}

	private boolean running = false;

	/**
	 * Keeps the ASPBroker running, sleeping in a loop until stopped
	 */
	public void run()
	{
		running = true;
		if (log != null)
		{
			log.debug("ASPBroker started");
		}
		try
		{
			while (running)
			{
				// stop() is only noticed between sleeps, so the loop can take up to about two
				// seconds to end.
				Thread.sleep(2000);
			}
		}
		catch (InterruptedException ie)
		{
			// An interrupt ends the loop but leaves running set to true.
			log.warn("ASPBroker interrupted");
		}
	}

	/**
	 * Stops the run loop
	 */
	public void stop()
	{
		running = false;
		log.info("Stopping ASPBroker");
	}

	/**
	 * Entry point: sets the RMI listener port if given, then starts the Broker in a new thread
	 */
	public static void main(String[] args)
	{
		String argument;

		for (int i = 0; i < args.length; i++)
		{
			argument = args[i];

			if (argument.startsWith(RMI_LISTENER_PORT))
			{
				// For "-rmiListenerPort=8000" this yields "8000", passed on as a string. Each
				// matching argument is applied in order.
				String rmiPortStr = argument.substring(RMI_LISTENER_PORT.length());
				TelmerexRMISocketFactory.setRMIChannelListener(rmiPortStr);
			}
		}

		ASPBroker aspBroker = (ASPBroker) getInstance();
		Thread brokerThread = new LoggingThread(aspBroker);
		brokerThread.start();
	}


}
