package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.TempFiles;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UiPopups;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Swing frame that hosts the updater panel; main parses the command line and the constructor
 * defers building the window to the event thread.
 */
public class JUpdate extends JFrame implements
	JExpressConstants,
	Runnable
{
    static final boolean debug = false; 
    
	String updateDir;
	String hostName;
	String filename;
	String programClass;
	String[] programArgs;
	JExpressUpdater updater;
	static final String BrowserArgument = "-browser";
	static boolean startedWithBrowser = false;


    /**
     * Accepted layout is [programDir] (className | -browser) [args...]; a leading directory is
     * dropped only when it names the current directory.
     */
    public static void main(String[] args) 
	{
        String programClass = null;
        String[] programArgs = null;
        
        int argsIndex = 0;
        
        // check whether the first parameter is the program dir;
		// if it matches the current directory, it is the old
		// program directory parameter and is skipped
		
		if (args.length > argsIndex)
		{
			String programDirName = args[argsIndex];
			String userDirName = System.getProperty("user.dir");
			
			File programDir = new File(programDirName);
			File userDir = new File(userDirName);
			
			// Compared case-insensitively on the path strings alone, so "./" or a trailing
			// separator will not match the current directory.
			if (programDir.getPath().equalsIgnoreCase(userDir.getPath())) 
			{
				// we bypass the old program directory parameter
				
				argsIndex++;
				log("bypassing old program directory parameter: " + programDir.getPath());
			} 
			else 
			{
				log("program directory not passed on command line: " + programDirName);
			}
		}
		
		// the next parameter is either the class name or the browser argument
        
        if (args.length > argsIndex) 
		{
			if (args[argsIndex].equalsIgnoreCase(BrowserArgument)) 
			{
                startedWithBrowser = true;
                log("Started with browser");
            } 
			else 
			{
                programClass = args[argsIndex];
                log("Program class " + programClass);
            }
			argsIndex++;
			
			// When nothing follows the class name, programArgs becomes a single empty string
			// rather than null; with no arguments at all it stays null.
			if (args.length > argsIndex) 
			{
				// allocate memory for program arguments
				
                programArgs = new String[args.length - argsIndex];
                int j = 0;
                
				for (int i = argsIndex; i < args.length; i++)
				{
					if (args[i] != null)
					{
						// trim whitespace so we can compare parameters
						
						args[i] = args[i].trim();
                   
						// A -browser flag anywhere among the program arguments is consumed here
						// and never forwarded to the program.
						if (args[i].equalsIgnoreCase(BrowserArgument))
						{
							startedWithBrowser = true;
							log("Started with browser");
						}
						else
						{
							if (args[i].length() > 0)
							{
								// Arguments with embedded spaces are wrapped in double quotes so
								// they survive being rejoined into a command line.
								if (args[i].indexOf(" ") == -1)
								{
									programArgs[j++] = args[i];
								}
								else
								{
									programArgs[j++] = "\"" + args[i] + '"';
								}
              
								log("Arg[" + String.valueOf(i) + "] \"" + args[i] + '"');
							}
						}
					}
				}
				
			} 
			else 
			{
                programArgs = new String[1];
                programArgs[0] = "";
            }
        }
		
        // start the updater

        new JUpdate(programClass, programArgs);
    }
	
	private static final void log(String s)
	{
		if (debug)
		{
			System.err.println(s);
		}
	}
	

	/**
	 * Runs on the event thread via invokeLater; the listener is added and the update started only
	 * after the window is showing.
	 */
	public void run()
	{
		setTitle("JExpress Updater");
		// the window listener decides whether closing ends the update
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		Container c = this.getContentPane();
		c.setLayout(new BorderLayout());

		updater = new JExpressUpdater(this, programClass, programArgs);
		c.add(updater.getUpdaterPanel(), BorderLayout.CENTER);

		pack();
		
        setResizable(false);
		
		// Center the window on the screen
        
        UiLayoutUtilities.centerOnScreen(this);

        show();
		
        JExpressUpdaterWindow closeListener = new JExpressUpdaterWindow();
        this.addWindowListener(closeListener);
        
		updater.start();
	}
	
    
    /**
     * Close handling: an unfinished update must be confirmed before exiting; on exit, temp files
     * go first, then either the updater replaces itself or an auto updater restarts the program.
     */
    void JExpressUpdater_WindowClosing(WindowEvent event) 
	{
		boolean updaterDone = false;
		boolean newUpdater = false;
		boolean exitNow = true;
		
		if (updater != null) 
		{
			updaterDone = updater.updateDone();
			newUpdater = updater.needToUpdateUpdater();
		}
		
		// unless the update is done, ask for confirmation
		
		if (!updaterDone)
		{
			if (updater != null)
			{
				// cancelUpdate decides whether exiting is allowed; false keeps the window open.
				exitNow = updater.cancelUpdate();
			}
			else
			{
				if (!UiPopups.ask("Cancel update?"))
				{
					exitNow = false;
				}
			}
		}

		// Exit if user confirmed or we were done
		
		if (exitNow)
		{
			TempFiles.delete();

			if (newUpdater)
			{
				if (updater != null)
				{
					updater.updateUpdater();
				}
			}
			
			else if (updater != null)
			{
				if (updater.autoUpdater())
				{
					// an auto updater restarts the program that called it
					
					updater.startProgram();
				}
			}
			
			// Reached on every confirmed close, after any updater replacement or program restart
			// has been started.
			System.exit(0);
		}
    }


	/**
	 * Hides the window; the JVM stays alive only when a program class was given and the full
	 * update succeeded, otherwise it exits.
	 */
	void exit()
	{
		TempFiles.delete();
		
		// hide the updater window; keep running only when a program
		// class is set and the full update succeeded

		setVisible(false);

		// updater is dereferenced without a null check, so exit must not be called before run has
		// created it.
		if (programClass != null && updater.getFullUpdateOk())
		{				
		}
		else
		{
			System.exit(0);
		}
	}
	
    
    void centerOnScreen(Container c)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle bounds = c.getBounds();
    
        // this will move the window
    
        c.setLocation((screenSize.width - bounds.width) / 2,
            (screenSize.height - bounds.height) / 2);
    
        // this will ensure that it gets repainted
     
        c.paintAll(c.getGraphics());
    }


    /**
     * Construction returns at once; the window and updater are built later on the event thread.
     */
    public JUpdate(String programClass, String[] programArgs) 
	{
        this.programClass = programClass;
        this.programArgs = programArgs;
        SwingUtilities.invokeLater(this);
    }


    /**
     * Forwards closing events only when they come from this frame.
     */
    class JExpressUpdaterWindow extends WindowAdapter
    {
		final JUpdate owner;

        public void windowClosing(WindowEvent event)
		{
            Object object = event.getSource();
			
            if (object == owner)
			{
                owner.JExpressUpdater_WindowClosing(event);
            }
        }

		
        JExpressUpdaterWindow()
		{
            owner = JUpdate.this;
        }
    }
}
