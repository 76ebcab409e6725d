/*
 * Builds a Swing window in which an operator composes a time-tagged list of commands, saves and
 * reloads it, and transmits it packed into RAP packets. The constructor reads config.props for the
 * radio TNC ports, the CAP size limit, the hex print chunk size and the database settings, and
 * stores them in static fields. sendCAPs, getFileDownlinkInformation and the database helpers read
 * those fields, so a CommandView must be constructed before any of them is called. Commands are
 * picked from subsystem and command dropdowns, get their arguments from ArgPanels and their
 * execution time from a date chooser and spinners, and are kept sorted in one shared vector that
 * the JList displays. The window also records downlink commands in MySQL and schedules automated
 * re-downlink command sets for file parts that have not arrived.
 */
package edu.umich.engin.rax.gstation;

import com.toedter.calendar.JDateChooser;

import edu.umich.engin.rax.libcom.FileDownlinkInfo;
import edu.umich.engin.rax.libcom.MySQLInterface;
import edu.umich.engin.rax.libcom.RaxClient;
import edu.umich.engin.rax.librap.CommandPacket;
import edu.umich.engin.rax.librap.Librap;
import edu.umich.engin.rax.librap.RapCreate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import calneto.ax25.AX25Exception;

/**
 * Acts as its own listener for menu actions, for selection changes in the command list and for
 * resize events on each ArgPanel, so one instance wires all three through the methods below.
 */
public class CommandView extends JFrame implements ListSelectionListener,
ActionListener, ComponentListener
{
	private static final long serialVersionUID = 1L;
	private Vector<CommandObject> commandObjects;
	/**
	 * Maps each subsystem name to its command names and then to the CommandObject. Both maps are
	 * TreeMaps, so the dropdowns list their keys in sorted order.
	 */
	private TreeMap<String,TreeMap<String, CommandObject>> objects;
	/**
	 * Holds the pending command set. It is re-sorted after each add and shown in the list only
	 * when update() runs, so every change to it must be followed by update().
	 */
	private Vector<CommandInstance> commands;
	private JButton addBut;
	private JButton modBut;
	/**
	 * Sets the ACK_REQ flag on every RAP that sendCAPs builds, and is saved and restored with
	 * command-set files.
	 */
	private JCheckBox ackReq;
	/**
	 * Chooses the sequential RAP flag over the plain CAP flag in sendCAPs, and is saved and
	 * restored with command-set files.
	 */
	private JCheckBox seqReqM3;
	/**
	 * While selected, lets both autoFileDownloadTrigger methods act; when it is clear they only
	 * print a message.
	 */
	private JCheckBoxMenuItem getFullFile;
	private JComboBox subsystemDropdown;
	private JComboBox commandsDropdown;
	private JPanel argPanel;
	private JPanel topPanel;
	private JPanel controlPanel;
	private JList list;
	private JScrollPane scrollpane;
	/**
	 * Static, and overwritten by each constructor call. sendCAPs reads it to choose the radio even
	 * when a different sender is passed in.
	 */
	private static CommandSender commandSender;
	private JPanel datePanel;
	private SpinnerNumberModel hour;
	private SpinnerNumberModel minute;
	private SpinnerNumberModel second;
	private JSpinner jHour;
	private JSpinner jMinute;
	private JSpinner jSecond;
	private JPanel hms;
	private JDateChooser dateChooser;
	/**
	 * Last folder chosen in any file dialog. Save, Open and Upload File all share it so each
	 * dialog opens where the previous one ended.
	 */
	private File currentDirectory = null;
	private RaxClient client;
	private SpinnerNumberModel oHour;
	private SpinnerNumberModel oMinute;
	private SpinnerNumberModel oSecond;
	private JPanel offHms;
	private JPanel offsetPanel;
	private JSpinner jOffHour;
	private JSpinner jOffMinute;
	private JSpinner jOffSecond;
	private JDateChooser offsetDateChooser;
	private JButton setOffBut;
	private JCheckBox sysOffsetCheck;
	/**
	 * Non-null only while the System Time Offset box is checked. OffsetTimerTask checks it before
	 * applying a tick.
	 */
	private Timer sysOffsetTimer;
	private JLabel offsetLabel;
	/**
	 * Offset in seconds that sendCAPs adds to every command's execution time. Only
	 * updateOffsetTime changes it.
	 */
	private long offsetTime;

	/**
	 * File number accepted in the last Upload File dialog, offered as the default the next time
	 * the dialog opens.
	 */
	private int defaultFileNum;

	/**
	 * TNC port number for each radio, in the order the radios are listed in the config file
	 */
	private static ArrayList<Integer> tnc_ports;

	/**
	 * Max Size for any transmitted CAP 
	 * (either subcap or cumulative cap)
	 */
	private static int maxCAPSize;

	/**
	 * Chunk size when printing the commands (hex bytes)
	 */
	private static int capPrintSplitSize;

	/**
	 * Static connection shared by every database helper, including the static
	 * getFileDownlinkInformation methods.
	 */
	private static MySQLInterface db_interface;

	/**
	 * Loads configuration first, because the menus and later sends depend on it. It then builds
	 * the menus, the dropdowns, the argument, date and offset panels and the command list, and
	 * opens the database connection last.
	 */
	public CommandView(Vector<CommandObject> commandObjects,
			CommandSender parent, RaxClient rc)
	{
		super("Mobile Command View");
		commandSender = parent;
		client = rc;

		//parse config file
			String properties = "config.props";
			// The path is relative to the working directory. A missing file ends the process with
			// status -1, while other read errors leave the properties empty and construction
			// continues.
			Properties props = new Properties();
			try (FileInputStream propsIn = new FileInputStream(properties)) {
				props.load(propsIn);	

			} catch (FileNotFoundException e) {
				System.out.println("Error: could not read " + properties);
				e.printStackTrace();
				System.exit(-1);
			} catch (IOException e) {
				e.printStackTrace();
			}	

		// Radios are numbered from 1 and read until the first missing radio.N.name, so a gap in
		// the numbering ends the list. A listed radio with a missing or non-numeric tncport throws
		// NumberFormatException out of the constructor.
		int i = 1;
		tnc_ports = new ArrayList<Integer>();
		while(true)
			{
			String radio_name = props.getProperty("radio." + i + ".name");
			if (radio_name == null)
				break;

			//propagate all essential config file info
			Integer tnc_port = Integer.parseInt(props.getProperty("radio." + i + ".tncport"));
			// The list index is the radio's position, counting from 0; sendCAPs looks the port up
			// by the radio index the CommandSender reports.
			tnc_ports.add(tnc_port);

			i++;
		}

		/**
		 * Set value of maxcapsize given config file
		 */
		try{
			// A missing key passes null to parseInt, which throws NumberFormatException, so both
			// an absent and a malformed value fall back to 210.
			maxCAPSize = Integer.parseInt(props.getProperty("CAP.maxsize"));
		}catch(NumberFormatException nfe)
		{
			maxCAPSize = 210;
		}

		/**
		 * Set value of size of each chunk when a cap is printed
		 */
		try{
			// Defaults to the CAP size limit, so a RAP of at most maxCAPSize bytes prints under
			// one chunk header.
			capPrintSplitSize = Integer.parseInt(props.getProperty("CAP.print_split"));
		}catch(NumberFormatException nfe)
		{
			capPrintSplitSize = maxCAPSize;
		}

		JMenu send = new JMenu("Send");

		JMenuItem item = new JMenuItem("Send Commands");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Send Commands advances the stored reference number before sending and also
				// records downlink commands in the database.
				sendCommands(true);
			}

		});

		JMenuItem retry_item = new JMenuItem("Retry Send Commands");
		retry_item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
		retry_item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Retry reuses the reference number currently stored on disk and skips the
				// database step, so a resend carries the same number and adds no rows.
				sendCommands(false);
			}

		});

		send.add(retry_item);

		send.add(item);

		JMenu edit = new JMenu("Edit");
		JMenuItem offset = new JMenuItem("Add Offset...");

		edit.add(offset);

		item.addActionListener(this);
		
		JMenuItem servermenu = new JMenuItem("Upload File");
		// A JMenuItem's action command defaults to its label, which is how actionPerformed
		// recognises "Upload File" and "Stop File Upload".
		servermenu.addActionListener(this);
		send.add(servermenu);

		JMenuItem sfu = new JMenuItem("Stop File Upload");
		sfu.addActionListener(this);
		send.add(sfu);

		JMenu options = new JMenu("Options");
		getFullFile = new JCheckBoxMenuItem("Autodownload Complete File");
		getFullFile.addActionListener(new ActionListener()
		{		
			@Override
			public void actionPerformed(ActionEvent e)
			{
			}
		});
		getFullFile.setSelected(false);
		options.add(getFullFile);

		JMenuBar theMenuBar = GroundMenu.initMenus(this, false);

		theMenuBar.add(edit);
		theMenuBar.add(send);
		theMenuBar.add(options);

		this.setJMenuBar(theMenuBar);

		this.setResizable(true);
		this.setLayout(new BorderLayout());

		this.commandObjects = commandObjects;
		commands = new Vector<CommandInstance>();
		objects = new TreeMap<String,TreeMap<String, CommandObject>>();

		controlPanel = new JPanel(new FlowLayout());

		// Groups the command definitions by subsystem. A later definition with the same subsystem
		// and name replaces the earlier one.
		for(CommandObject co : this.commandObjects)
		{
			if (!objects.containsKey(co.getSubsystem()))
				objects.put(co.getSubsystem(), new TreeMap<String, CommandObject>());

			objects.get(co.getSubsystem()).put(co.getName(), co);
		}

		initDropdowns();

		controlPanel.add(subsystemDropdown);
		controlPanel.add(commandsDropdown);

		addBut = new JButton("Add");
		addBut.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				// Add is only enabled once a real command is selected, so both lookups find an
				// entry here.
				String sub = (String)subsystemDropdown.getSelectedItem();
				String cmd = (String)commandsDropdown.getSelectedItem();
				CommandObject objectToAdd = objects.get(sub).get(cmd);

				// Real subsystems add a scheduled command. The other branch reads the first
				// argument as a file number and turns it into file-part request commands instead.
				if(!CommandObject.isPseudoSubsystem(sub))
				{
					modBut.setEnabled(false);
					CommandInstance ci = new CommandInstance(objectToAdd);
					ArrayList<CmdArg> args = new ArrayList<CmdArg>();
					boolean isInvalid = false;
					// Calling getBytes serves as validation: a NumberFormatException marks the
					// input invalid and leaves that argument out. Every field is cleared even when
					// input is invalid, and an invalid set adds nothing.
					for (Component ap : argPanel.getComponents())
					{
						try
						{
							CmdArg arg = ((ArgPanel)ap).getArg();
							// Cheap and dumb logic to clear the text fields of
							// the created objects
							((ArgPanel)ap).setText("");
							arg.getBytes();
							args.add(arg);
						}
						catch (NumberFormatException nfe)
						{
							isInvalid = true;
						}
					}
					ci.setArgs(args);
					// Combines the chosen day with the spinner time of day in GMT. For example,
					// spinners 14, 5 and 9 give 14:05:09 GMT on the selected day. Cloning keeps
					// the chooser's own calendar unchanged.
					Calendar c = (Calendar)dateChooser.getCalendar().clone();
					c.setTimeZone(TimeZone.getTimeZone("GMT"));

					c.set(Calendar.HOUR_OF_DAY, (Integer) hour.getValue());
					c.set(Calendar.MINUTE, (Integer) minute.getValue());
					c.set(Calendar.SECOND, (Integer) second.getValue());	
					ci.setDateTime(c);

					if (!isInvalid)
					{
						commands.add(ci);
						Collections.sort(commands);
						update();
					}
				}
				else
				{
					// Starts empty and is handed to the client call; generateFilepartRequest then
					// shows a notice if it is still empty or builds download commands from its
					// pairs.
					Vector<Integer> fileRanges = new Vector<Integer>();
					try
					{
						ArrayList<CmdArg> args = new ArrayList<CmdArg>();
						boolean isInvalid = false;
						for (Component ap : argPanel.getComponents())
						{
							try
							{
								CmdArg arg = ((ArgPanel)ap).getArg();
								// Cheap and dumb logic to clear the text fields of the created objects
								((ArgPanel)ap).setText("");
								arg.getBytes();
								args.add(arg);
							}
							catch (NumberFormatException nfe)
							{
								isInvalid = true;
							}
						}
						// An empty argument list or a non-numeric first argument throws here and
						// ends up in the catch below, so no request is sent.
						int dapnum = Integer.parseInt((String)args.get(0).getArg());
						client.sendMissingFilepartsRequest(dapnum, fileRanges);
						generateFilepartRequest(dapnum, fileRanges);
					}
					catch (Exception ex)
					{
						System.out.println("Error: problem requesting missing fileparts");
						ex.printStackTrace();
					}
				}
			}
		});

		modBut = new JButton("Modify");
		// Unlike Add, Modify keeps arguments that fail validation in the list, but it changes the
		// selected instance only when every argument passes. Clearing the selection on success
		// makes valueChanged disable Modify.
		modBut.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				modBut.setEnabled(false);
				CommandInstance ci = (CommandInstance)list.getSelectedValue();
				ArrayList<CmdArg> args = new ArrayList<CmdArg>();
				boolean isInvalid = false;
				for (Component ap : argPanel.getComponents())
				{
					CmdArg arg = ((ArgPanel) ap).getArg();
					// Cheap and dumb logic to clear the text fields of the created objects
					((ArgPanel) ap).setText("");
					try
					{
						arg.getBytes();
					}
					catch (NumberFormatException nfe)
					{
						isInvalid = true;
					}
					args.add(arg);
				}
				if (!isInvalid)
				{
					ci.setArgs(args);
					Calendar c = (Calendar)dateChooser.getCalendar().clone();
					c.setTimeZone(TimeZone.getTimeZone("GMT"));
					c.set(Calendar.HOUR_OF_DAY, (Integer) hour.getValue());
					c.set(Calendar.MINUTE, (Integer) minute.getValue());
					c.set(Calendar.SECOND, (Integer) second.getValue());
					ci.setDateTime(c);
					list.setSelectedIndices(new int[0]);
				}
				update();
				Collections.sort(commands);
			}
		});

		addBut.setEnabled(false);
		modBut.setEnabled(false);

		JButton del = new JButton("Remove");
		del.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The list rows follow the order of commands as of the last update(), so the
				// selected row index removes the matching instance.
				if (list.getSelectedValue() == null)
					return;
				commands.remove(list.getSelectedIndex());
				list.setSelectedIndices(new int[0]);
				update();
			}
		});

		ackReq = new JCheckBox("ACK");
		controlPanel.add(addBut);
		controlPanel.add(modBut);
		controlPanel.add(del);
		controlPanel.add(ackReq);
		// Unicode superscript three, used only in the checkbox label.
		char cubed='\u00b3';
		seqReqM3 = new JCheckBox("M"+cubed+" SEQUENTIAL");
		controlPanel.add(seqReqM3);

		JPanel inputPanel = new JPanel(new BorderLayout());
		argPanel = new JPanel(new FlowLayout());
		inputPanel.add(argPanel,BorderLayout.SOUTH);

		// The current instant seeds both date choosers. The GMT zone does not change the instant
		// itself, only how its fields read.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT"));
		dateChooser = new JDateChooser(c.getTime());
		dateChooser.setDateFormatString("yyyy/MM/dd");

		datePanel = new JPanel(new BorderLayout());

		// Hours run 0 to 23. Minutes and seconds are limited by these models too, and the spinners
		// reject values outside the range.
		hour = new SpinnerNumberModel(0, 0, 23, 1);    // default value, min, max, step
		jHour =new JSpinner(hour);
		jHour.setToolTipText( "HH" );

		minute = new SpinnerNumberModel(0, 0, 60, 1);    // default value, min, max, step
		jMinute =new JSpinner(minute);
		jMinute.setToolTipText( "MM" );

		second = new SpinnerNumberModel(0, 0, 60, 1);    // default value, min, max, step
		jSecond =new JSpinner(second);
		jSecond.setToolTipText( "SS" );

		hms = new JPanel(new BorderLayout());
		hms.add(jHour,BorderLayout.WEST);
		hms.add(jMinute,BorderLayout.CENTER);
		hms.add(jSecond,BorderLayout.EAST);

		datePanel.add(dateChooser,BorderLayout.CENTER);
		JLabel lab = new JLabel("Execution time: ");
		lab.setForeground(Color.BLACK);
		datePanel.add(lab, BorderLayout.WEST);
		datePanel.add(hms,BorderLayout.EAST);
		// Stays hidden until initArgs first shows argument fields.
		datePanel.setVisible(false);
		inputPanel.add(datePanel,BorderLayout.NORTH);

		oHour = new SpinnerNumberModel(0, 0, 23, 1);    // default value, min, max, step
		jOffHour =new JSpinner(oHour);
		jOffHour.setToolTipText( "HH" );

		oMinute = new SpinnerNumberModel(0, 0, 60, 1);    // default value, min, max, step
		jOffMinute =new JSpinner(oMinute);
		jOffMinute.setToolTipText( "MM" );

		oSecond = new SpinnerNumberModel(0, 0, 60, 1);    // default value, min, max, step
		jOffSecond =new JSpinner(oSecond);
		jOffSecond.setToolTipText( "SS" );

		offHms = new JPanel(new BorderLayout());
		offHms.add(jOffHour,BorderLayout.WEST);
		offHms.add(jOffMinute,BorderLayout.CENTER);
		offHms.add(jOffSecond, BorderLayout.EAST);

		offsetDateChooser = new JDateChooser(c.getTime());
		offsetDateChooser.setDateFormatString("yyyy/MM/dd");

		JPanel eastPanel = new JPanel(new BorderLayout());

		setOffBut = new JButton("Set Offset");
		setOffBut.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				// The offset is a whole epoch time in seconds, built from the offset chooser's day
				// plus its own spinners in GMT; for example, a day's midnight plus 10 seconds.
				// sendCAPs adds it to each command's time.
				Calendar c = (Calendar)offsetDateChooser.getCalendar().clone();

				c.setTimeZone(TimeZone.getTimeZone("GMT"));

				c.set(Calendar.HOUR_OF_DAY,(Integer)oHour.getValue());
				c.set(Calendar.MINUTE, (Integer)oMinute.getValue());
				c.set(Calendar.SECOND, (Integer)oSecond.getValue());

				long offsetTime = c.getTimeInMillis()/1000;
				updateOffsetTime(offsetTime);
			}

		});

		sysOffsetCheck = new JCheckBox("System Time Offset");
		sysOffsetCheck.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				evaluateSysOffsetCheck();
			}
		});

		eastPanel.add(offHms, BorderLayout.WEST);
		eastPanel.add(setOffBut, BorderLayout.CENTER);
		eastPanel.add(sysOffsetCheck, BorderLayout.EAST);

		offsetPanel = new JPanel(new BorderLayout());

		offsetLabel = new JLabel();

		// Must run after offsetLabel is created, since updateOffsetTime writes the label text as
		// well as the field.
		updateOffsetTime(0);

		offsetPanel.add(offsetLabel, BorderLayout.WEST);
		offsetPanel.add(offsetDateChooser, BorderLayout.CENTER);
		offsetPanel.add(eastPanel, BorderLayout.EAST);

		offsetPanel.setVisible(true);

		inputPanel.add(offsetPanel, BorderLayout.CENTER);

		list = new JList();
		list.setBackground(Color.BLACK);
		list.setForeground(Color.WHITE);
		list.addListSelectionListener(this);

		scrollpane = new JScrollPane(list);

		topPanel = new JPanel(new BorderLayout());
		topPanel.add(controlPanel, BorderLayout.NORTH);
		topPanel.add(inputPanel, BorderLayout.CENTER);

		// // The panels are a mess!!!!!!!!!!!!!!!!!!!!

		add(topPanel, BorderLayout.NORTH);
		add(scrollpane, BorderLayout.CENTER);

		pack();
		
		String db_address = props.getProperty("db.address", "");
		String db_username = props.getProperty("db.username", "");
		String db_pass = props.getProperty("db.password", "");
		String db_db = props.getProperty("db.name", "");
		db_interface = new MySQLInterface("jdbc:mysql://"+db_address+db_db,db_username,db_pass);
		db_interface.connectDB(); //Connects to the database
		
	}

	/**
	 * Any running timer is cancelled and the offset reset to 0 first, so repeated calls leave at
	 * most one timer. When the box is checked, a new timer fires at once and then every 500 ms.
	 */
	void evaluateSysOffsetCheck()
	{
		if (sysOffsetTimer != null)
		{
			sysOffsetTimer.cancel();
			sysOffsetTimer = null;
			updateOffsetTime(0);
		}
		if (sysOffsetCheck.isSelected())
		{
			sysOffsetTimer = new Timer();
			sysOffsetTimer.schedule(new OffsetTimerTask(), new Date(), 500);
		}
	}
	/**
	 * Keeps the field and the on-screen label in step. Every offset change in this class goes
	 * through here.
	 */
	void updateOffsetTime(long time)
	{
		offsetTime = time;
		offsetLabel.setText("Offset time (currently " + time + "): ");
	}

	/**
	 * Runs on the Timer's background thread and makes the offset follow the wall clock in whole
	 * epoch seconds while the system-offset box stays checked.
	 */
	class OffsetTimerTask extends TimerTask
	{

		public void run()
		{

			Calendar c = Calendar.getInstance();
			c.setTimeZone(TimeZone.getTimeZone("GMT"));
			// getTimeInMillis is zone independent, so setting GMT above does not change this
			// value.
			final long time = c.getTimeInMillis() / 1000;
			// Set on the Swing thread, and only while a timer runs, so a tick queued before the
			// box was unchecked does not overwrite the reset offset.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (sysOffsetTimer != null)
						updateOffsetTime(time);
				}
			});
		}

	}

	/**
	 * The counter lives in command_num.txt in the working directory as two bytes, high byte first;
	 * for example, 0x01 then 0x2C reads as 300. A missing or unreadable file counts as 0.
	 */
	public static int getRefNum(boolean increment)
	{
		FileInputStream inputStream = null;
		int refNum = 0;
		try
		{
			inputStream = new FileInputStream("command_num.txt");
			refNum = inputStream.read()*256 + inputStream.read();
			if (inputStream != null)
				inputStream.close();
		}
		catch(IOException e)
		{
			refNum = 0;
		}
		// Only a fresh send advances and persists the number; for example, 300 becomes 301 and is
		// written as 0x01, 0x2D. write(int) keeps only the low eight bits of each value, so the
		// stored counter covers 0 to 65535.
		if (increment)
		{
			refNum++; //increment reference number for this specific set of commands
			FileOutputStream outputStream = null;
			try
			{
				outputStream = new FileOutputStream("command_num.txt");
				outputStream.write(refNum/256);
				outputStream.write(refNum & 0x00FF);
				if (outputStream != null)
					outputStream.close();
			}
			catch(IOException e)
			{
				// Not saved: the number is still used, and the next fresh send reuses it.
				e.printStackTrace();
			}
		}
		return refNum;
	}

	/**
	 * Sends the whole pending list with the current checkbox states and offset. The
	 * negative-offset mobile path of sendCAPs is never taken here, because offsetTime comes only
	 * from epoch seconds or 0.
	 */
	protected void sendCommands(boolean increment_refnum)
	{
		sendCAPs(null, commands, maxCAPSize, null, commandSender, seqReqM3.isSelected(), ackReq.isSelected(), getRefNum(increment_refnum), offsetTime);

		// Database rows for downlink commands are written only on a fresh send, after
		// transmission.
		if (increment_refnum)
		{
			for (CommandInstance ci : commands)
			{
				checkForMCubedDownlinkCommands(ci);
			}
		}
	}

	/**
	 * Must run after objects is filled, since the subsystem list is read from its keys. The
	 * "Subsystem" placeholder stays first and disables adding.
	 */
	private void initDropdowns()
	{
		this.setBackground(Color.BLACK);

		subsystemDropdown = new JComboBox();
		subsystemDropdown.addItem("Subsystem");
		commandsDropdown = new JComboBox();
		commandsDropdown.setVisible(true);

		for (String sub : objects.keySet())
			subsystemDropdown.addItem(sub);

		subsystemDropdown.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					String sub = (String)e.getItem();
					// Clearing the command dropdown fires its item listener. A command name no
					// longer found in the chosen subsystem yields null there, and the listener
					// returns after emptying argPanel.
					commandsDropdown.removeAllItems();

					if (sub.equals("Subsystem"))
						return;

					for (String cmd : objects.get(sub).keySet())
						commandsDropdown.addItem(cmd);

					// This is a disaster! change the layout, display of
					// components, or something else.
					Dimension preferredSize = controlPanel.getPreferredSize();
					// Widens the frame to the control panel's preferred width plus 20 pixels when
					// the newly filled dropdown no longer fits; the window never shrinks here.
					Dimension curSize = controlPanel.getSize();
					if (curSize.width < preferredSize.width)
						setSize(preferredSize.width + 20, getHeight());
				}
			}

		});

		commandsDropdown.addItemListener(new ItemListener()
		{

			public void itemStateChanged(ItemEvent e)
			{
				// Reacts to both selection and deselection events. Add is enabled first and
				// disabled again for the placeholder subsystem.
				addBut.setEnabled(true);
				String cmd = (String) e.getItem();
				String sub = (String) subsystemDropdown.getSelectedItem();
				
				argPanel.removeAll();

				// The placeholder entry has no commands to add
				if (sub.equals("Subsystem"))
				{
					addBut.setEnabled(false);
					return;
				}
				
				TreeMap<String, CommandObject> subsystem = objects.get(sub);
				CommandObject command = subsystem.get(cmd);

				// A null here comes from the stale names seen while the dropdown is being
				// refilled; the argument panel stays empty for them.
				if (command == null)
					return;

				ArrayList<CmdArg> args = command.getArgs();
				initArgs(args);
			}

		});
	}

	/**
	 * Must follow every change to commands, because the list shows only the data handed to it
	 * here.
	 */
	public void update()
	{
		list.setListData(commands);
	}

	/**
	 * Ignores events that are still adjusting. It fills the form from the selected instance so
	 * Modify edits it in place.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		if (!e.getValueIsAdjusting())
		{
			JList list = (JList)e.getSource();

			if (list.getSelectedValue() == null)
			{
				modBut.setEnabled(false);
				return;
			}

			System.out.println(list.getSelectedValue().toString());
			CommandInstance ci = (CommandInstance)list.getSelectedValue();

			modBut.setEnabled(true);

			// Selecting the subsystem and command fires the dropdown listeners, which load the
			// command definition's default arguments. The initArgs call at the end then replaces
			// them with this instance's own values, so that call must stay last.
			subsystemDropdown.setSelectedItem(ci.getParams().getSubsystem());
			commandsDropdown.setSelectedItem(ci.getParams().getName());
			hour.setValue(ci.getDateTime().get(Calendar.HOUR_OF_DAY));
			minute.setValue(ci.getDateTime().get(Calendar.MINUTE));
			second.setValue(ci.getDateTime().get(Calendar.SECOND));
			Date actual_date = ci.getDateTime().getTime();

			long time = actual_date.getTime();
			actual_date.setTime(time + 15 * 1000 * 60 * 60);

			dateChooser.setDate(actual_date);

			initArgs(ci.getArgs());
		}
	}

	/**
	 * Replaces the argument fields with one ArgPanel per argument in order, stacked vertically.
	 * revalidate makes Swing lay out the new children before the repaint.
	 */
	private void initArgs(ArrayList<CmdArg> args)
	{
		argPanel.removeAll();
		datePanel.setVisible(true);
		for (CmdArg arg : args)
		{
			ArgPanel tempPanel = new ArgPanel(arg);
			tempPanel.addComponentListener(this);
			argPanel.add(tempPanel);
		}
		argPanel.setLayout(new BoxLayout(argPanel, BoxLayout.Y_AXIS));
		argPanel.revalidate();
		argPanel.repaint();

		topPanel.repaint();
	}

	/**
	 * Dispatches on the action command string. Each string matches at most one branch, even though
	 * Save and Upload File each begin a separate if chain.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("Save"))
		{
			JFileChooser fc = new JFileChooser();

			if (currentDirectory != null)
				fc.setCurrentDirectory(currentDirectory);

			int returnVal = fc.showSaveDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fc.getSelectedFile();
				try
				{
					file.createNewFile();
					// The file holds the serialized command vector followed by the ACK, sequential
					// and system-offset flags and the offset, in that order; Open reads them back
					// in the same order.
					ObjectOutputStream out = new ObjectOutputStream(
							new FileOutputStream(file.getAbsolutePath()));
					out.writeObject(commands);
					out.writeBoolean(ackReq.isSelected());
					out.writeBoolean(seqReqM3.isSelected());
					out.writeBoolean(sysOffsetCheck.isSelected());
					out.writeLong(offsetTime);
					out.close();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				currentDirectory = fc.getCurrentDirectory();
				System.out.println("Saved: " + file.getName() + ".");
			}
			else
			{
				System.out.println("Save command cancelled by user.");
			}
			pack();

		}
		if (e.getActionCommand().equals("Open"))
		{
			JFileChooser fc = new JFileChooser();
			if (currentDirectory != null)
				fc.setCurrentDirectory(currentDirectory);

			int returnVal = fc.showOpenDialog(this);

			// The offset is reset, and any follow-along timer keeps running, before the chosen
			// file is read, even if the dialog is cancelled.
			updateOffsetTime(0);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fc.getSelectedFile();
				try (FileInputStream fileIn = new FileInputStream(file.getAbsolutePath());
						ObjectInputStream in = new ObjectInputStream(fileIn))
				{
					// The whole list is replaced by the file's vector, so Open discards the
					// commands pending in the window.
					commands = (Vector<CommandInstance>) in.readObject();
					try
					{
						ackReq.setSelected(in.readBoolean());
						seqReqM3.setSelected(in.readBoolean());
						boolean syscheck = in.readBoolean();
						sysOffsetCheck.setSelected(syscheck);
						evaluateSysOffsetCheck();
						// A saved offset is read only when system offset was off; otherwise the
						// timer started above supplies the offset.
						if (!syscheck)
							updateOffsetTime(in.readLong());
					}
					catch (IOException e3)
					{
						// Older files end after the vector, so reading the flags fails with
						// EOFException, an IOException, and the boxes reset to unchecked.
						System.out.println("Check box status weren't saved in this command set...");
						ackReq.setSelected(false);
						seqReqM3.setSelected(false);
						sysOffsetCheck.setSelected(false);
					}
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				catch (ClassNotFoundException e3)
				{
					e3.printStackTrace();
				}

				currentDirectory = fc.getCurrentDirectory();
				update();
				System.out.println("Open: " + file.getName() + ".");
			}
			else
			{
				System.out.println("Open command cancelled by user.");
			}
			pack();
		}
		else if (e.getActionCommand().equals("Toggle Command View"))
		{
			if (this.isVisible() == true)
				this.setVisible(false);
			else
				this.setVisible(true);
		}
		else if (e.getActionCommand().equals("Exit"))
		{
			this.dispose();
			System.exit(0);
		}
		else if (e.getActionCommand().equals("Clear"))
		{
			commands.clear();
			update();
		}
		if (e.getActionCommand().equals("Upload File"))
		{
			System.out.println("File upload button clicked");
			JPanel bottomPanel = new JPanel();
			JFileChooser fc = new JFileChooser();

			if (currentDirectory != null)
				fc.setCurrentDirectory(currentDirectory);

			JLabel fileNumLabel = new JLabel("FCPU File Number: ");
			bottomPanel.add(fileNumLabel);

			// File number, From and To each accept 0 to 4095. The file number defaults to the last
			// value used.
			SpinnerNumberModel fileNumModel = new SpinnerNumberModel(defaultFileNum, 0, 4095, 1); // default,
			// min,
			// max,
			// step
			JSpinner fileNumChooser = new JSpinner(fileNumModel);
			bottomPanel.add(fileNumChooser);

			JLabel fromLabel = new JLabel("From: ");
			bottomPanel.add(fromLabel);

			SpinnerNumberModel fromModel = new SpinnerNumberModel(0, 0, 4095, 1); // default,
			// min,
			// max,
			// step
			JSpinner fromChooser = new JSpinner(fromModel);
			bottomPanel.add(fromChooser);

			JLabel toLabel = new JLabel("To: ");
			bottomPanel.add(toLabel);

			SpinnerNumberModel toModel = new SpinnerNumberModel(0, 0, 4095, 1); // default,
			// min,
			// max,
			// step
			JSpinner toChooser = new JSpinner(toModel);
			bottomPanel.add(toChooser);

			// The extra spinner row is added inside the file chooser itself, below its normal
			// controls.
			fc.add(bottomPanel, BorderLayout.SOUTH);

			int returnVal = fc.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				defaultFileNum = (Integer)fileNumModel.getValue();
				File file = fc.getSelectedFile();
				currentDirectory = fc.getCurrentDirectory();
				System.out.println("Open: " + file.getName() + ".");
				// The command sender is handed to FileUpload before the file is loaded. The upload
				// starts only when loadFile reports success.
				FileUpload.setCommandSender(commandSender);
				if (FileUpload.loadFile(file))
					FileUpload.upload(defaultFileNum, (Integer)fromModel.getValue(), (Integer)toModel.getValue());

				pack();
				update();
			}
		}
		else if(e.getActionCommand().equals("Add Offset..."))
		{

		}
		else if(e.getActionCommand().equals("Stop File Upload"))
		{
			FileUpload.stop();
		}		
	}



	/**
	 * Reads fileRanges as consecutive from-to pairs of part numbers. An empty vector shows a
	 * notice, an odd length only prints an error, and an even length replaces the whole pending
	 * list with generated commands.
	 */
	public  void generateFilepartRequest(int fileNum,
			Vector<Integer> fileRanges) 
	{
		// The notice is a small undecorated window centred on this frame; clicking its button
		// disposes it.
		if (fileRanges.size() == 0){
			final JWindow win = new JWindow();
			JButton okbut = new JButton("No fileparts of file "+
					fileNum + " to re-request!  (click to continue)");
			win.add(okbut);
			win.setVisible(true);
			win.setSize(300,75);
			win.setLocation(getX() + getWidth() / 2 - 150,
					getY() + getHeight() / 2 - 37);

			okbut.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					win.dispose();
				}
			});
		}
		else{
			if(fileRanges.size() % 2 == 1)
			{
				System.out.println("ERROR: Ground.actionPerformed: " +
						"odd length for file ranges!");
			}
			else
			{
				// Everything pending is cleared first, so the result holds only the generated
				// time, radio and download commands.
				commands.clear();
				Calendar c =
					(Calendar)dateChooser.getCalendar().clone();
				c.setTimeZone(TimeZone.getTimeZone("GMT"));
				c.set(Calendar.HOUR_OF_DAY,(Integer)hour.getValue());
				c.set(Calendar.MINUTE,(Integer)minute.getValue());
				c.set(Calendar.SECOND,(Integer)second.getValue());

				// The first generated command sets the flight computer clock from the schedule
				// time in the date and time fields.
				CommandInstance ci = new CommandInstance(
						objects.get("Flight Computer").get(
						"Set FCPU Time"));
				if (ci.getParams()  == null)
				{
					System.out.println("ERROR: CommandView: " +
					"didn't find the instance you were looking for (1)");

				}
				ArrayList<CmdArg> args = new ArrayList<CmdArg>(1);
				CmdArg arg = new CmdArg();
				arg.setArgName("Time");
				arg.setArgType("Integer32");
				arg.setArg(Long.toString(
						c.getTimeInMillis()/1000 + 1)); // assume this command is
				// set to execute 1 second later
				try {
					arg.getBytes();
					args.add(0,arg);
					ci.getParams().setArgs(args);
					ci.setArgs(args);
					Calendar c2 = (Calendar) c.clone();
					c2.setTimeInMillis(1000);
					ci.setDateTime(c2);
					commands.add(ci);
				} catch (NumberFormatException nfe) {
					System.out.println("ERROR: CommandView: " +
							"Bad automatically generated command");
					nfe.printStackTrace();
				}

				/**
				 *  Generate command to change the downlink radio
				 */
				ci = new CommandInstance(
						objects.get("Flight Computer").get(
						"FCPU - Change Downlink Radio"));
				if (ci.getParams()  == null)
				{
					System.out.println("ERROR: CommandView: " +
					"didn't find the instance you were looking for (2)");

				}
				args = new ArrayList<CmdArg>(1);
				arg = new CmdArg();
				arg.setArgName("Downlink Radio (0 = SBAND, 1 = UHF)");
				arg.setArgType("Integer8");
				// The value and its meaning come from the inline comment and the argument label: 2
				// selects Off.
				arg.setArg("2"); // SBAND = 0 , UHF = 1, Off = 2
				try {
					arg.getBytes();
					args.add(0,arg);
					ci.getParams().setArgs(args);
					ci.setArgs(args);
					ci.setDateTime((Calendar) c.clone());
					commands.add(ci);
				} catch (NumberFormatException nfe) {
					System.out.println("ERROR: CommandView: " +
							"Bad automatically generated command");
					nfe.printStackTrace();
				}

				Collections.sort(commands);
				update();
				// Download commands are scheduled one second after the schedule time in the date
				// and time fields.
				c.add(Calendar.SECOND,1);
				// Each pair becomes one Download DAP File Part command. j stops at 12, so at most
				// seven pairs are used; for example, ranges 3, 5, 9, 9 give requests for parts 3
				// to 5 and 9 to 9.
				for(int j=0; j<fileRanges.size() && j <= 12; j=j+2)
				{
					ci = new CommandInstance(objects.get("Flight Computer").get("Download DAP File Part") );
					if (ci.getParams()  == null)
					{
						System.out.println("ERROR: CommandView: " +
						"didn't find the instance you were looking for (3)");

					}
					args = new ArrayList<CmdArg>(3);
					arg = new CmdArg();
					arg.setArgName("FileNumber");
					arg.setArgType("Integer32");
					arg.setArg(Integer.toString(fileNum));
					args.add(arg);

					arg = new CmdArg();
					arg.setArgName("From File Part");
					arg.setArgType("Integer32");
					arg.setArg(Integer.toString(fileRanges.get(j)));
					args.add(arg);

					arg = new CmdArg();
					arg.setArgName("To File Part");
					arg.setArgType("Integer32");
					arg.setArg(Integer.toString(fileRanges.get(j+1)));
					args.add(arg);

					ci.setDateTime(c);
					ci.getParams().setArgs(args);
					ci.setArgs(args);
					try
					{
						args.get(0).getBytes();
						args.get(1).getBytes();
						args.get(2).getBytes();
						ci.setArgs(args);
						ci.setDateTime(c);
						commands.add(ci);
					}
					catch (NumberFormatException nfe)
					{
						System.out.println("ERROR: CommandView: " +
								"Bad automatically generated command");
						nfe.printStackTrace();
					}
				}
				Collections.sort(commands);
				update();
			}
		}
	}

	/**
	 * Asks the client for missing ranges of a file. When some are found it rebuilds the pending
	 * list through generateFilepartRequest and sends it at once with a new reference number, so
	 * any commands waiting in the window are replaced and sent with it.
	 */
	public  void autoFileDownloadTrigger(int filenum) 
	{
		if(getFullFile.isSelected())
		{
			System.out.println("Check for missing parts");
			Vector<Integer> fileRanges = new Vector<Integer>();
			try {
				client.sendMissingFilepartsRequest(filenum, fileRanges);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// No pairs means nothing is missing, or the client call failed and was only logged.
			if(fileRanges.size() > 0)
			{
				System.out.println("Woo missing fileparts");
				generateFilepartRequest(filenum, fileRanges);
				sendCommands(true);
			}
			else
			{
				System.out.println("No fileparts missing");
			}
		}
		else
		{
			System.out.println("Not checking for missing parts");
		}

	}

	/**
	 * Check if there are any missing parts of this file. If there are, attempt to get them.
	 *
	 * In other words, look to see if there are any fileparts of the already-downlinked file of number filenum
	 * which have not yet been downlinked. 
	 * 
	 * If there are fileparts in that category, schedule a new command set in the database to download them
	 * @param filenum
	 */
	public void autoFileDownloadTriggerMCubed(int filenum)
	{
		/* 
		 * If preference set to download entire file/
		 */
		if(getFullFile.isSelected())
		{
			// Missing parts come from the downlink table through getFileDownlinkInformation. One
			// active_commands row is written per part, and then a command_sets row groups them.
			System.out.println("Check for missing parts");
			FileDownlinkInfo fdi = null;
			try {
				fdi = getFileDownlinkInformation(filenum);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if((fdi != null) && (fdi.getNumDownlinked() < fdi.getTotNumParts()))
			{
				System.out.println("Woo missing fileparts");
				// The count is total parts minus parts received, and each slot takes that position
				// from the missing-part list; for example, 8 parts with 5 received gives 3 slots.
				int[] neededFileParts = new int[fdi.getTotNumParts()-fdi.getNumDownlinked()];
				for(int i=0; i< neededFileParts.length; i++)
				{
					neededFileParts[i] = fdi.getMissingPart(i);
				}
				// The new set takes the highest existing ID plus one, or 1 when the table is empty
				// or the query fails.
				int command_set_id = 1;
				String query = "SELECT ID FROM command_sets ORDER BY ID DESC;";
				try{
					ResultSet queryResult = db_interface.queryDB(query);
					if(queryResult.first())
					{
						command_set_id = queryResult.getInt(1)+1;
					}
				}catch (SQLException e) {
					e.printStackTrace();
				}

				// Run and start times are written as local times in this fixed zone.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("America/Detroit"));

				int command_id = -1;
				String arguments="";
				// Reuses the command number and argument string recorded by
				// checkForMCubedDownlinkCommands for this file, taking the first row returned.
				query = "SELECT command_id,command_args FROM in_process_file_info WHERE filenum="+filenum+";";
				try{
					ResultSet queryResult = db_interface.queryDB(query);
					if(queryResult.first())
					{
						command_id = queryResult.getInt(1);
						arguments = queryResult.getString(2);
					}
				}catch (SQLException e) {
					e.printStackTrace();
				}

				// Each missing part gets its own copy of the stored command, narrowed to that
				// single part.
				for(int i=0; i< neededFileParts.length; i++)
				{
					String[] args = urlArgstoArray(arguments);
					int checkedArgsLeft = 3;
					// Start and end part arguments are both set to the missing part, and
					// redundancy is set to 0. For example, with the missing part 4, a start
					// argument "7=1" becomes "7=4". The scan stops after three matches.
					for (int j=0; j<args.length && checkedArgsLeft>0; j++)
					{
						StringTokenizer st = new StringTokenizer(args[j],"=");
						int argID = Integer.parseInt(st.nextToken());
						if(findCmdArgName(argID).startsWith("File Start Part"))
						{
							String arg = argID+"="+neededFileParts[i];
							args[j] = arg;
							checkedArgsLeft--;
						}
						else if(findCmdArgName(argID).startsWith("File End Part"))
						{
							String arg = argID+"="+neededFileParts[i];
							args[j] = arg;
							checkedArgsLeft--;
						}
						else if(findCmdArgName(argID).startsWith("Redundancy Percentage"))
						{
							String arg = argID+"=0";
							args[j] = arg;
							checkedArgsLeft--;
						}
					}

					// Rejoins the pairs with "&". The next iteration reparses this string, which
					// still has the same argument IDs.
					arguments = "";
					for (int j=0; j < args.length; j++)
					{
						if (j==(args.length-1))
							arguments = arguments.concat(args[j]);
						else
							arguments = arguments.concat(args[j]+"&");
					}

					Date date = new Date();
					date.setTime(i);
					String runtime = sdf.format(date);
					// Subsystem is fixed at 1 here, and the argument string is escaped for the
					// single-quoted literal.
					query = "INSERT INTO active_commands (set_id,subsystem,command,arguments,runtime) " +
					"VALUES("+ command_set_id +",1,"+command_id+",'"+ escapeSqlString(arguments) +"','"+ runtime +"');";
					try{
						db_interface.updateDB(query);
					}
					catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// Date.setTime counts milliseconds, so the set starts 45 ms from now and ends 555
				// ms after that.
				Date date = Calendar.getInstance().getTime();
				date.setTime(date.getTime()+45);
				String starttime = sdf.format(date);
				date.setTime(date.getTime()+555);
				String endtime = sdf.format(date);
				// The set row is inserted after its commands, with offset 0, not yet sent, and
				// sequential.
				String insertion = "INSERT INTO command_sets (ID,`offset`,name,start_time,end_time,sent,sequential) "+
				"VALUES("+ command_set_id +",0,'Automated Redownlink For Missing Parts of File #"+filenum+"','"+starttime+"','"+ endtime +"',0,1);";
				try{
					db_interface.updateDB(insertion);
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
			else
			{
				System.out.println("No fileparts missing");
			}
		}
		else
		{
			System.out.println("Not checking for missing parts");
		}
	}

	/**
	 * The ComponentListener methods are required by the interface; each ArgPanel registers this
	 * window, and all four handlers do nothing.
	 */
	public void componentHidden(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	public void componentResized(ComponentEvent e)
	{
	}

	public void componentShown(ComponentEvent e)
	{
	}

	/**
	 * This transmits the command packet over the proper radio link
	 * It returns the HMAC value of the last RAP that was sent
	 */
	public static byte[] sendCAPs(ArrayList<CommandPacket> packetCaps, Vector<CommandInstance> instanceCaps, int maxPacketSize, OutputStream outStream,
			CommandSender sender, boolean sequential, boolean ack, int refNum, long offset)
	{
		/**
		 * determine which port we're using for this packet transmission
		 * based on which radio has been selected in the GUI
		 */
		int tnc_port = tnc_ports.get(commandSender.getCommandRadio());

		// The radio index from the static commandSender picks the TNC port, which only the KISS
		// branch uses. Before any CommandView exists, the static fields are unset and this call
		// fails.
		int printoutchunks = 0;
		int len = 0;
		List caps;

		// A negative offset selects mobile mode, which sends packetCaps KISS-encoded to outStream.
		// Zero or more encodes instanceCaps with refNum and shifts their times by the offset.
		if (offset < 0)
			caps = packetCaps;
		else
			caps = instanceCaps;

		ArrayList<Byte> data = new ArrayList<Byte>();
		byte[] temp;
		// Every CAP is checked against the limit before anything is sent, so one oversized CAP
		// cancels the whole set and returns null.
		for (int i = 0; i < caps.size(); i++)
		{
			if (offset < 0)
			{
				if (((CommandPacket)caps.get(i)).getBytes().length > maxPacketSize)
				{
					System.out.println("CAP #" + i + " is too large given the " +
							"maxPacketSize of " + maxPacketSize + ".");
					System.out.println("This CAP cannot be sent, since the dependence" +
					" of the command set on this CAP cannot be ascertained by the software, the entire command set will not be sent");
					return null;
				}
			}
			else
			{
				if (((CommandInstance)caps.get(i)).getBytes(refNum).length > maxPacketSize)
				{
					System.out.println("CAP #" + i + " is too large given the " +
							"maxPacketSize of " + maxPacketSize + ".");
					System.out.println("This CAP cannot be sent, since the dependence" +
					" of the command set on this CAP cannot be ascertained by the software, the entire command set will not be sent");
					return null;
				}
			}
		}

		byte[] commandHMAC = null;
		boolean sentSubCAP = false; // Set to TRUE if we split the CAP up --> at least one CAP fully encapsulated within a RAP CAP sent out
		for (int i = 0; i < caps.size(); i++)
		{
			if (offset < 0){
				//Uses the CommandPacket Objects to create CAPs
				temp = ((CommandPacket)caps.get(i)).getBytes();
			}
			else{
				//Uses the CommandInstance Objects created through the CommandView GUI to create CAPs
				Calendar oldCal = ((CommandInstance)caps.get(i)).getDateTime();

				// Shifts the instance's own calendar by offset seconds so getBytes encodes the
				// moved time, then restores it. For example, an offset of 3600 encodes each
				// command one hour later.
				oldCal.setTimeInMillis(oldCal.getTimeInMillis() + (offset * 1000));
				temp = ((CommandInstance)caps.get(i)).getBytes(refNum);

				//Reset the time on the actual CAP object, since we only wanted
				//to modify the offset, not the actual time
				oldCal.setTimeInMillis(oldCal.getTimeInMillis() - (offset * 1000));
			}
			// len is the size of the RAP under construction if this CAP were added to it.
			len += temp.length;

			// Packs CAPs while the running total stays within the limit. For example, with a limit
			// of 210, CAPs of 100, 80 and 50 send one 180-byte RAP, and the 50-byte CAP starts the
			// next one.
			if (len <= maxPacketSize)
			{
				for (byte b : temp){
					data.add(b);
				}

			} else {
				// Removes the CAP that did not fit, so the RAP built below holds only what is
				// already buffered.
				len = len - temp.length;
				RapCreate rc = new RapCreate();
				try {
					byte rapFlag;

					// The sequential flag replaces the plain CAP flag; ACK_REQ is then ORed on top
					// when requested.
					if (sequential)
						rapFlag = Librap.FLAGS_MCUBED_SEQUENTIAL_CAP;
					else
						rapFlag = Librap.FLAGS_CAP;

					if (ack)
						rapFlag |= Librap.FLAGS_ACK_REQ;

					byte[] toSend = new byte[len];
					int k = 0;
					for (byte b1: data)
						toSend[k++] = b1;

					try {
						rc.buildRAP(toSend, len, rapFlag);
					} catch (NoSuchAlgorithmException e1) {
						// algo is valid, no prob
						e1.printStackTrace();
					}
					// Keeps the HMAC of the latest RAP, so the caller receives the HMAC of the
					// last one sent.
					commandHMAC = rc.getRap().hmac;
					byte[] packetBytes = rc.getRap().getBytes();

					// Mobile mode writes KISS frames tagged with the TNC port; otherwise the raw
					// RAP goes to the given sender.
					if (offset < 0) //if mobile, encode this packet for KISS
					{
						packetBytes = KissParser.encode(packetBytes, tnc_port);
						try {
							outStream.write(packetBytes);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					} 
					else //otherwise hand the packet to the command sender
					{
						try {
							sender.sendCommand(packetBytes);
						} catch (AX25Exception e) {
							e.printStackTrace();
						}
					}

					//Print the sent CAP
					System.out.print("Sent CAP(s) of " + len + " bytes:");
					//Split the hex printout into chunks of capPrintSplitSize bytes.
					for(int byteIdx=0; byteIdx < toSend.length; byteIdx++)
					{
						// Prints the payload in hex. Each byte appears as two backslashes, an x
						// and two hex digits, and the last byte is followed by the same form of
						// FF.
						if(byteIdx == (printoutchunks * capPrintSplitSize))
						{
							printoutchunks++;
							System.out.println("\n" + capPrintSplitSize + " byte Chunk #" + (printoutchunks));
						}
						System.out.print("\\\\x" + String.format("%02X",toSend[byteIdx]));
						if(byteIdx == (toSend.length-1))
							System.out.print("\\\\xFF");
					}
					System.out.println();

					sentSubCAP = true;
					/*
					 * Sleep between multiple CAP sendings
					 */
					try {
						// Waits 1.75 seconds after each full RAP before another is sent.
						Thread.sleep(1750);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} catch (SignatureException e) {
					e.printStackTrace();
				}
				data.clear();
				len = 0;
				// Steps back so the CAP that did not fit is retried into the now empty buffer; the
				// size precheck ensures it fits this time.
				i--;
			}
		}

		/*
		 * Finally, transmit what is left in the Command Transmission Queue
		 *   Commands that have not been transmitted yet because the appropriate RAP Size threshold has not yet been reached
		 */
		if (data.isEmpty())
		{
			// Nothing left means either no CAPs at all, which returns null, or the last CAP ended
			// exactly on a sent RAP.
			return commandHMAC;
		}
		else
		{
			RapCreate rc = new RapCreate();
			try {
				byte rapFlag;

				if (sequential)
					rapFlag = Librap.FLAGS_MCUBED_SEQUENTIAL_CAP;
				else
					rapFlag = Librap.FLAGS_CAP;

				// The final RAP asks for an acknowledgement whenever an earlier RAP went out in
				// this call, even with ACK unchecked.
				if (sentSubCAP)
					rapFlag |= Librap.FLAGS_ACK_REQ;
				else if (ack)
					rapFlag |= Librap.FLAGS_ACK_REQ;

				byte[] toSend = new byte[len];
				int k = 0;
				for (byte b1: data)
					toSend[k++] = b1;

				try {
					rc.buildRAP(toSend, len, rapFlag);
				} catch (NoSuchAlgorithmException e1) {
					// algo is valid, no prob
					e1.printStackTrace();
				}
				commandHMAC = rc.getRap().hmac;
				byte[] packetBytes = rc.getRap().getBytes();

				if (offset < 0) //if mobile, encode this packet for KISS
				{
					packetBytes = KissParser.encode(packetBytes, tnc_port);
					try {
						outStream.write(packetBytes);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				else //otherwise hand the packet to the command sender
				{
					try {
						sender.sendCommand(packetBytes);
					} catch (AX25Exception e) {
						e.printStackTrace();
					}
				}

				//Print the sent CAP
				System.out.print("Sent CAP(s) of " + len + " bytes:");
				//Split the hex printout into chunks of capPrintSplitSize bytes.
				for(int byteIdx=0; byteIdx < toSend.length; byteIdx++)
				{
					if(byteIdx == (printoutchunks * capPrintSplitSize))
					{
						printoutchunks++;
						System.out.println("\n" + capPrintSplitSize + " byte Chunk #" + (printoutchunks));
					}
					System.out.print("\\\\x" + String.format("%02X",toSend[byteIdx]));
					if(byteIdx == (toSend.length-1))
						System.out.print("\\\\xFF");
				}
				System.out.println();
			} catch (SignatureException e) {
				e.printStackTrace();
			}
		}
		// The HMAC of the final RAP, or null if building it failed.
		return commandHMAC;
	}



	/**
	 * Given a particular filenumber, query the MySQL database to determine how many parts of this file have been downlinked,
	 * which parts have not been dowlinked,
	 * and the total number of file parts to expect (potentially number of parts sent so far could be lower than this number 
	 * if downlink has not proceeded over the whole file) 
	 * @param filenum
	 * @return the downlink information, or null if the file is unknown
	 */
	private FileDownlinkInfo getFileDownlinkInformationOLD(int filenum) {
		int numDownlinked = -1;
		int totNumParts = -1;
		ArrayList<Integer> missingFileParts = new ArrayList<Integer>();
		String query = "SELECT id,num_of_parts_received,totalParts FROM in_process_files WHERE rax_filenum=" + Integer.toString(filenum) + " ;";

		// Get number of fileparts downlinked
		try {
			ResultSet queryResult = db_interface.queryDB(query);
			if(queryResult.first())
			{
				numDownlinked = queryResult.getInt(2);
				int in_process_files_ID = queryResult.getInt(1);
				totNumParts = queryResult.getInt(3);
				filenum = in_process_files_ID; // Correct value returned from the in_process_files table
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		if(totNumParts < 0)
			return null;

		// Determine the missing fileparts by querying the parts we got downlinked
		query = "SELECT filepart FROM in_process_file_parts WHERE in_process_files_id=" + Integer.toString(filenum) + " ;";
		int i = 0;
		try{
			ResultSet queryResult = db_interface.queryDB(query);
			if(queryResult.first())
			{
				/*
				 * while we haven't exceeded the set of manifested rows,
				 *    and we haven't exceeded the number of fragments/segments included in the file (inefficiency in Mobile, extra repairs downlinked but unused)
				 *    add to list the parts we was missing
				 */
				while((queryResult.isAfterLast() == false))
				{
					if(queryResult.getInt(1) != (i + missingFileParts.size()))
					{
						missingFileParts.add(queryResult.getInt(1) - 1);
					}
					queryResult.next();
					if(queryResult.getInt(1)>totNumParts){
						break;
					}
					i++;
				}
			}					
		}catch (SQLException e1) {
			e1.printStackTrace();
		}

		return new FileDownlinkInfo(numDownlinked, totNumParts, missingFileParts);
	}

	/**
	 * Given a particular filenumber, query the MySQL database to determine how many parts of this file have been downlinked,
	 * which parts have not been dowlinked,
	 * and the total number of file parts to expect (potentially number of parts sent so far could be lower than this number 
	 * if downlink has not proceeded over the whole file) 
	 * @param filenum
	 * @return the downlink information, or null if the file is unknown
	 */
	public static FileDownlinkInfo getFileDownlinkInformation(int filenum) {
		// Counts rows received. totNumParts stays -1 when no rows are found or the query fails,
		// which makes the method return null.
		int numDownlinked = 0;
		int totNumParts = -1;
		ArrayList<Integer> missingFileParts = new ArrayList<Integer>();
		String query = "SELECT FILE_PART, FILE_TOT_PARTS FROM historic_download_fileparts WHERE FILE_NUM=" + Integer.toString(filenum) + " ;";

		int i = 1; // file parts are counted from 1
		
		try {
			ResultSet queryResult = db_interface.queryDB(query);
			if(queryResult.first())
			{
				totNumParts = queryResult.getInt(2);
				
				// Rows are expected in ascending FILE_PART order starting at 1. Every number
				// skipped before the current part is recorded as missing. For example, parts 1, 2,
				// 5 give missing parts 3 and 4 and numDownlinked 3. Parts after the last row
				// received, up to the total, are missing too.
				while((queryResult.isAfterLast() == false))
				{
					numDownlinked++;
					
					if(queryResult.getInt(1) != (numDownlinked + missingFileParts.size()))
					{
						while(i!=queryResult.getInt(1))
						{
							missingFileParts.add(i++);
						}
					}
					queryResult.next();
					i++;
				}
				while(i <= totNumParts)
					missingFileParts.add(i++);
			}					
		}catch (SQLException e1) {
			e1.printStackTrace();
		}

		if(totNumParts < 0)
			return null;
		
		return new FileDownlinkInfo(numDownlinked, totNumParts, missingFileParts);
	}

	/**
	 * Given a particular filenumber, query the MySQL database to determine how many parts of this file have been downlinked,
	 * which parts have not been dowlinked,
	 * and the total number of file parts to expect (potentially number of parts sent so far could be lower than this number 
	 * if downlink has not proceeded over the whole file) 
	 * @param filenum
	 * @return the downlink information, or null if the file is unknown
	 */
	public static FileDownlinkInfo getFileDownlinkInformation2(int filenum) {
		// Uses the same gap scan as getFileDownlinkInformation but does not add parts after the
		// last row received. For example, parts 1, 2 and 5 of 8 give missing parts 3 and 4 only.
		int numDownlinked = 0;
		int totNumParts = -1;
		ArrayList<Integer> missingFileParts = new ArrayList<Integer>();
		String query = "SELECT FILE_PART, FILE_TOT_PARTS FROM historic_download_fileparts WHERE FILE_NUM=" + Integer.toString(filenum) + " ;";

		int i = 1; // file parts are counted from 1
		
		try {
			ResultSet queryResult = db_interface.queryDB(query);
			if(queryResult.first())
			{
				totNumParts = queryResult.getInt(2);
				
				while((queryResult.isAfterLast() == false))
				{
					numDownlinked++;
					
					if(queryResult.getInt(1) != (numDownlinked + missingFileParts.size()))
					{
						while(i!=queryResult.getInt(1))
						{
							missingFileParts.add(i++);
						}
					}
					queryResult.next();
					i++;
				}
			}					
		}catch (SQLException e1) {
			e1.printStackTrace();
		}

		if(totNumParts < 0)
			return null;
		
		return new FileDownlinkInfo(numDownlinked, totNumParts, missingFileParts);
	}
	/**
	 * Returns the argument name stored under this ID, or null when no row exists or the query
	 * fails.
	 */
	private String findCmdArgName(int id)
	{
		String query = "SELECT name FROM argument_types  WHERE id="+id+" ;";
		try {
			ResultSet queryResult = db_interface.queryDB(query);
			if (!queryResult.first())
				return null;
			return queryResult.getString(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 * Escapes a value for use inside a single-quoted MySQL string literal
	 */
	private static String escapeSqlString(String value)
	{
		// Null becomes an empty string. Backslashes are doubled and single quotes doubled, so
		// "it's" becomes "it''s" and a single backslash becomes two.
		if (value == null)
			return "";
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/*
	 * Takes URL-encoded arguments and parses them into an array
	 * DOES NOT FULLY UNENCODE THE INPUT, may have to post-processes
	 */
	private String[] urlArgstoArray(String arguments){
		// StringTokenizer skips empty tokens, so "a=1&&b=2" yields two entries and an empty string
		// yields an empty array.
		ArrayList<String> args = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(arguments,"&");
		while (st.hasMoreTokens()){
			args.add(st.nextToken());
		}
		String[] result = new String[args.size()];
		for(int i=0; i< args.size(); i++)
		{
			result[i] = args.get(i);
		}
		return result;
	}
	
	/**
	 * When a sent command matches the listed subsystem and command numbers, records its file
	 * number, redundancy, part size and URL-encoded arguments in in_process_file_info, where
	 * autoFileDownloadTriggerMCubed later reads them.
	 */
	private void checkForMCubedDownlinkCommands(CommandInstance ci)
	{
		List<Integer> downlinkCmdsNums = Arrays.asList(9, 31, 32, 33, 29, 8, 34, 35, 36);
		
		// Only commands whose params report pid 1 are considered, and then only command IDs in the
		// list above.
		if (ci.getParams().getPid() == 1) // check if this is an M-cubed command
		{
			if (downlinkCmdsNums.contains(ci.getParams().getCid()))
			{
				int command_num = ci.getParams().getCid();
				int filenum = -1;
				int redundancy_percentage = 0;
				int file_part_size = -1;
				String command_arguments = "";
				int i =0;
				String query = "";
				int command_num_id = -1;
				
				// Finds the command type's row ID, which the argument lookups below need; it stays
				// -1 when no row matches.
				query = "SELECT id FROM command_types WHERE subsystem_num=1 and command_num=" + command_num + " ;";
				try{
					ResultSet queryResult = db_interface.queryDB(query);
					if(queryResult.first())
					{
						command_num_id = queryResult.getInt(1);
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}

				// Parse out Filenumber, redundancy_percentage, file_part_size, and arguments
				for (CmdArg ca : ci.getArgs())
				{
					// Three arguments are picked out by exact name. All arguments still go into
					// the encoded string.
					if(ca.getArgName().equals("Downlinked File Number"))
					{
						filenum = Integer.parseInt(ca.getArg().toString());
					}
					else if(ca.getArgName().equals("Redundancy Percentage"))
					{
						redundancy_percentage = Integer.parseInt(ca.getArg().toString());
					}
					else if(ca.getArgName().equals("File Part Size"))
					{
						file_part_size = Integer.parseInt(ca.getArg().toString());
					}
					
					/*
					 * find url-encoded arguments
					 */
					int argID = -1;
					// Arguments are matched to argument_types by position; the first argument has
					// sort 1.
					query = "SELECT id FROM argument_types WHERE command_type_id=" + command_num_id + " and sort=" + (i+1) + " ;";
					try {
						ResultSet queryResult = db_interface.queryDB(query);
						if(queryResult.first())
						{
							argID = queryResult.getInt(1);
						}
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					/*
					 * format argument appropriately
					 */
					String subArg="";
					// Builds "id=value" pairs joined by "&". URLEncoder.encode with one argument
					// uses the platform's default charset.
					if(i > 0) { subArg="&";}
					subArg=subArg+ Integer.toString(argID) +"="+ URLEncoder.encode(ca.getArg().toString());

					/*
					 * add argument to command_arguments string
					 */
					command_arguments += subArg;
					i++;
				}
				
				// create sets if something downlinked
				if (filenum >= 0)
				{
					// A row is written only when the command had an argument named "Downlinked
					// File Number". The command number, not the command_types row ID, goes into
					// command_id.
					String insertion = "INSERT INTO in_process_file_info (filenum,redundancy_percentage,part_size,command_id,command_args) " +
							"VALUES("+filenum+","+redundancy_percentage+","+file_part_size+","+command_num+",'"+escapeSqlString(command_arguments)+"');";
					try{
						db_interface.updateDB(insertion);
					}
					catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
	
}
