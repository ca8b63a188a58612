/*
 * Loads the agent class named by the first command-line argument, creates it through its public
 * no-argument constructor and runs it. main builds an AgentFramework, whose constructor calls init
 * and then start. init must run first because it fills the static AGENT field that start and
 * shutdown use. Any loading or construction failure prints a message and ends the JVM with status
 * -1, while an exception thrown by the agent's own init or start is only printed.
 */
package com.ibm.tnsqm.mediation.beslog.agent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AgentFramework {

	/**
	 * Static, so the instance created by init is the one the static shutdown method reaches; it
	 * stays null until init succeeds.
	 */
	private static GenericAgent AGENT = null;

	
	public AgentFramework(String[] args) {
        try {
        	// init fills AGENT, so it must come before start; if start ran first, AGENT.start()
        	// would throw a NullPointerException.
        	init(args);
            start();             
        }
        catch (Exception e) {
            // Exceptions from the agent's init or start end up here and are only printed, so the
            // process is not exited by this path.
            e.printStackTrace();
        }
	}

	
	public void init(String[] args) throws Exception {
		// With no arguments there is no class name to load, so the process exits with -1.
		if (args.length < 1) {
            System.err.println("GenericAgent implementation must be supplied as argument");
            System.exit(-1);
		}
		
		Class agent = null;
		try {
			// args[0] must be a fully qualified class name on the classpath, for example
			// "com.example.MyAgent".
			agent = Class.forName(args[0]);
		}
		catch (ClassNotFoundException exception) {
			System.err.println(args[0] + " not on CLASSPATH");
            System.exit(-1);
		}
		
		try {
            Object[] pars = new Object[0];
            Class[] parameterTypes = new Class[0];
            // An empty parameter array selects the public no-argument constructor; a class without
            // one fails with NoSuchMethodException below.
            Constructor ctr = agent.getConstructor(parameterTypes);
            // The cast comes after construction, so a class that is not a GenericAgent is still
            // instantiated before ClassCastException is raised.
            AGENT = (GenericAgent)ctr.newInstance(pars);
        }
        catch (ClassCastException ccException) {
            System.err.println(args[0] + " does not implement " + GenericAgent.class);
            System.exit(-1);
        }
        catch (IllegalAccessException iaException) {
            System.err.println(args[0] + "'s class or nullary constructor is not accessible:" + iaException.getMessage());
            System.exit(-1);
        }
        catch (InstantiationException iException) {
            System.err.println(args[0] + " represents an abstract class, an interface, "+
                                "an array class, a primitive type, or void; or if the class has "+
                                "no nullary constructor; or "+
                                "its instantiation fails for some other reason: " + 
                                iException.getMessage());
            System.exit(-1);
        }
        catch (ExceptionInInitializerError error) {
            System.err.println("Exception in " + args[0] + "'s constructor: " + error.getException().getMessage());
            System.exit(-1);
        }
        catch (SecurityException exception) {
            System.err.println("Security Exception: " + exception.getMessage());
            System.exit(-1);
        }
        catch (NoSuchMethodException exception) {
            System.err.println("No such method exception: " + exception.getMessage());
            System.exit(-1);
        }
        catch (IllegalArgumentException exception) {
            System.err.println("Illegal argument exception: " + exception.getMessage());
            System.exit(-1);
        }
        catch (InvocationTargetException exception) {
            // InvocationTargetException wraps an exception thrown inside the agent's constructor,
            // so its stack trace is printed as well as the message.
            System.err.println("Invocation target exception: " + exception.getMessage());
            exception.printStackTrace();
            System.exit(-1);
        }
        
        int size = args.length - 1;
        String[] newArgs = new String[size];
        System.arraycopy(args, 1, newArgs, 0, size);      
            
        // Runs the agent's own initialisation only after it has been constructed and stored in
        // AGENT.
        AGENT.init();
	}
	
	
    public static void shutdown(String[] args) {
    	// The guard lets shutdown be called before or without a successful init; the JVM still
    	// exits with status 0.
    	if (null != AGENT) {
    		AGENT.shutdown();
    	}
        
        System.exit(0);
    }
	
	
	public void start() throws Exception {
		AGENT.start();
	}

	
	public static void main(String[] args) {
		new AgentFramework(args);                       
	}
}
