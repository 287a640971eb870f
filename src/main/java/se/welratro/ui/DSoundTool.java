/*
 * Builds and runs the main Swing window of the sound tool. main schedules createGUI on the event
 * dispatch thread, which constructs the tool, sets its frame, and then builds the menu bar,
 * toolbar and content pane before sizing the window from saved options. Menu and toolbar callbacks
 * open, save, split and edit a loaded sound through one shared DSoundControl, which holds the
 * current sound, its file and its dirty flag. The tool subscribes to that control as a session
 * listener, so changes it reports arrive in dsndChanged, which refreshes the view, the title and
 * the enabled items. A static Options object is loaded from the user's home directory at class
 * init, shared with dialogs and UIUtils, and saved in exit.
 */
package se.welratro.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import se.welratro.dao.DKitParser;
import se.welratro.dao.DaoException;
import se.welratro.dao.RiffParser;
import se.welratro.dao.RiffSaver;
import se.welratro.domain.DSound;
import se.welratro.domain.Options;
import se.welratro.kit.DrumKitConfig;
import se.welratro.session.DSoundControl;
import se.welratro.session.SessionListener;
import se.welratro.session.WaveSplitter;
import se.welratro.viewModel.PadInfo;
import se.welratro.viewModel.PadInfos;

/**
 * Main entry point for the DSoundtool app. Takes care of initialisation, setup
 * of our main components and top level flows.
 * 
 */
public class DSoundTool implements ActionListener, ItemListener, SessionListener {

	// The logger for the app.
	private static Logger logger = Logger.getLogger("sp");

	// Information about the app.
	private static final String TITLE = "DSoundTool";
	private static final String VERSION = "1.12";

	/**
	 * The user's home directory, used only as the folder that holds the options file.
	 */
	private static File workDir = new File(System.getProperty("user.home"));

	// Loads at static init time.
	private static Options options = new Options(new File(workDir, "dsoundtool.properties"));

	/**
	 * Created in createContentPane, which createGUI calls after createJMenuBar; the menu handlers
	 * read it only when invoked, by which time it is set.
	 */
	private DSoundView dsndView;
	private SessionListener sessionListener = this;
	/**
	 * Kept as fields so dsndChanged and updateState can enable them later; each starts disabled
	 * when created.
	 */
	private JMenuItem splitMenuItem;
	private JMenuItem saveMenuItem;
	private JMenuItem saveAsMenuItem;
	private JMenuItem improveMenuItem;
	private JMenuItem trimMenuItem;
	private JButton playDemoButton;
	private JButton stopDemoButton;
	/**
	 * The single control shared by the view, the dialogs and every menu action; it owns the loaded
	 * sound, its file, the dirty flag and the demo player.
	 */
	private DSoundControl dsndControl = new DSoundControl();

	// Where to print debug info
	JTextArea jtAreaOutput;
	JScrollPane jspPane;

	// This is our main app window
	JFrame frame;

	/**
	 * Runs before the frame exists, so it only touches options and the control: it records a
	 * first-start value, applies a saved silence threshold and registers the demos.
	 */
	public DSoundTool() {
		
		
		// Store the date of the first start if not already set.
		String dString = options.get("d");
		// The value is written only when the key is absent, so later starts keep the first
		// recorded day in yyyyMMdd form.
		if (dString == null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			dString = formatter.format(new Date());
			options.set("d", dString);
		}
		
		// The default of -1 marks a missing option; only values above 1 reach the control, so 0
		// and 1 are ignored as well and the control keeps its own threshold.
		int silenceThreshold = options.getInt("silenceThreshold", -1);
        if (silenceThreshold > 1) {
            dsndControl.setInitialSilenceThreshold1(silenceThreshold);
        }

		// The demos played with the demo buttons.
		registerMidiDemos();
	}

	/**
	 * Setup the menu and all GUI items, and add implementation for callbacks.
	 * Hardcoding with anonymous classes etc. but comes with the verbose dev
	 * style with Java GUI :-)
	 * 
	 * The menu that runs along the top of the app window, using the MenuBar and
	 * JMenu and JMenuItem Java objects.
	 */
	public JMenuBar createJMenuBar() {

		// Hook up to our app options in UIUtils
		UIUtils.options = options;

		// UIUtils.options was set just above to the same Options instance that exit saves, so
		// UIUtils reads and writes the shared store.
		JMenuBar menuBar = new JMenuBar();

		// The file menu
		JMenu menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menu);

		JMenuItem openDsndMenuItem = new JMenuItem("Open .dsnd file");
		menu.add(openDsndMenuItem);
		openDsndMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DSoundTool.this.openFile();
			}
		});

		JMenuItem openDKitMenuItem = new JMenuItem("Open .dkit file");
		menu.add(openDKitMenuItem);
		openDKitMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null file ends the action without a message; any failure while parsing or
				// showing the dialog is reported through UIUtils.handleException and not rethrown.
				File file = UIUtils.openDKitFile(frame);
				if (file != null) {
					DKitParser dkitParser = new DKitParser();
					try {
						DrumKitConfig config = dkitParser.parseDrumKitFile(file);
						ShowDKitDialog dialog = new ShowDKitDialog(frame);
						dialog.open(config);
					} catch (Exception ex) {
						UIUtils.handleException(frame, ex);
					}
				}
			}
		});
		// Save and the other sound-dependent items stay disabled until dsndChanged sees a non-null
		// sound.
		saveMenuItem = new JMenuItem("Save");
		saveMenuItem.setEnabled(false);
		menu.add(saveMenuItem);
		saveMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (dsndView.getDsnd() == null)
					return;
				// Save writes back to the view's current file; when there is none, nothing happens
				// and the user must use Save As.
				File file = dsndView.getFile();
				if (file != null) {
					try {
						// Save passes overwrite as true, so an existing file is overwritten
						// without asking. Save As passes false, which makes saveDsnd ask first.
						saveDsnd(file, true, dsndView.getDsnd());
					} catch (Exception ex) {
						UIUtils.handleException(frame, ex);
					}
				}
			}
		});
		saveAsMenuItem = new JMenuItem("Save As");
		saveAsMenuItem.setEnabled(false);
		menu.add(saveAsMenuItem);
		saveAsMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				if (dsndView.getDsnd() == null)
					return;

				File file = dsndView.getFile();

				// The chooser opens in the current file's folder with that file preselected; a
				// null file leaves the chooser at its default directory.
				JFileChooser fc = new JFileChooser(file);
				fc.setSelectedFile(file);
				DsndFileFilter fileFilter = new DsndFileFilter();
				fc.addChoosableFileFilter(fileFilter);

				if (fc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
					File newFile = fc.getSelectedFile();
					if (newFile != null) {
						try {
							saveDsnd(newFile, false, dsndView.getDsnd());
						} catch (Exception ex) {
							UIUtils.handleException(frame, ex);
						}
					}
				}
			}
		});
		// Split asks for a target directory, starting from the last one used, and hands the
		// directory and the loaded sound to WaveSplitter.
		splitMenuItem = new JMenuItem("Split");
		splitMenuItem.setEnabled(false);
		menu.add(splitMenuItem);
		splitMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				DSound dsnd = dsndView.getDsnd();
				if (dsnd == null)
					return;

				File dir = UIUtils.getLatestOutputDir();
				JFileChooser fc = new JFileChooser(dir);
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setDialogTitle("Select an output directory");
				if (fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
					return;
				File newFile = fc.getSelectedFile();
				if (newFile != null) {
					try {
						// The directory is remembered before splitting, so it is kept as the next
						// starting point even if the split fails.
						UIUtils.setLatestOutputDir(newFile);
						WaveSplitter waveSplitter = new WaveSplitter();
						waveSplitter.splitDsnd(newFile, dsnd);
						JOptionPane.showMessageDialog(frame, "File successfully split", "Info",
								JOptionPane.INFORMATION_MESSAGE);
					} catch (Exception ex) {
						UIUtils.handleException(frame, ex);
					}
				}
			}
		});

		// Add exit to the file menu
		JMenuItem quitMenuItem = new JMenuItem("Exit");
		menu.add(quitMenuItem);
		quitMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DSoundTool.this.exit();
			}
		});

		// The edit menu
		JMenu editMenu = new JMenu("Edit");
		menuBar.add(editMenu);

		improveMenuItem = new JMenuItem("Improve playing consistency");
		editMenu.add(improveMenuItem);
		improveMenuItem.setEnabled(false);
		improveMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This local array shadows the static options field inside this handler only.
				String[] options = { "20", "30", "40", "50" };
				// The dialog preselects options[2], so "40" is the default; cancel returns null
				// and does nothing. Parsing cannot fail because only the listed strings can be
				// chosen.
				String s = (String) JOptionPane.showInputDialog(frame,
						"Use this to improve playing consistency for sounds with few layers\n"
						+ "The more layers, the better consistency, \n"
						+ "but also more risk for 'machine gunning'\n\n" + "Select the number of desired layers:",
						"Improve playing consistency", JOptionPane.PLAIN_MESSAGE, null, options, options[2]);
				if (s != null) {
					int number = Integer.parseInt(s);
					dsndControl.duplicateLayers(number);
				}
			}
		});
		trimMenuItem = new JMenuItem("Trim initial silence");
		editMenu.add(trimMenuItem);
		trimMenuItem.setEnabled(false);
		trimMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				long samples = dsndControl.getMaxInitialSilenceInSamples();
				// Dividing by 44.1 converts samples to milliseconds at 44,100 samples per second;
				// for example 441 samples gives "10.0".
				String ms = String.format("%1.1f", samples / 44.1);
				// Two samples or fewer count as no silence, and the dialog ends without changing
				// the sound.
				if (samples <= 2) {
					JOptionPane.showMessageDialog(frame, "There is no initial silence in this sound",
							"Trim initial silence", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				String msg = "Use this to remove any initial silence in the layers of this sound.\n"
						+ "There is a layer that has " + ms + " ms initial silence.\n" + "Click OK to remove silence";
				int ok = JOptionPane.showConfirmDialog(frame, msg, "Trim initial silence",
						JOptionPane.OK_CANCEL_OPTION);
				if (ok == JOptionPane.OK_OPTION) {
					dsndControl.removeInitialSilence();
				}
			}
		});

		// The dsnd menu
		JMenu dsndMenu = new JMenu("Dsnd");
		dsndMenu.setMnemonic(KeyEvent.VK_D);
		menuBar.add(dsndMenu);

		JMenuItem dsndMenuItem = new JMenuItem("Generate .dsnd file");
		dsndMenu.add(dsndMenuItem);
		dsndMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The first pad type is preselected. The local array shadows the static options
				// field, which is why the dialog below is given DSoundTool.options explicitly.
				String[] options = PadInfos.getPadTypeInfoStrings();
				String optionsString = (String) JOptionPane.showInputDialog(frame, "Select the sound type",
						"Select sound type", JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
				if (optionsString != null) {
					PadInfo padTypeInfo = PadInfos.getPadTypeInfo(optionsString);
					int nbrHalfOpen = 0;
					// Let user choose nbr of half open layers for hihat
					if (padTypeInfo.getName().equals("HiHat")) {
						String[] choices = { "0", "1", "2", "3", "4", "5" };
						// Only the HiHat type gets this extra prompt, which defaults to "2";
						// cancelling it aborts the whole action, while other types pass 0
						// half-open levels.
						String choice = (String) JOptionPane.showInputDialog(DSoundTool.this.frame,
								"Select the number of half open levels", "Levels between open and closed",
								JOptionPane.PLAIN_MESSAGE, null, choices, choices[2]);
						if (choice == null) {
							return;
						}
						nbrHalfOpen = Integer.parseInt(choice);
					}
					SampleBasedDialog sampleBasedDialog = new SampleBasedDialog(frame, padTypeInfo, nbrHalfOpen);
					sampleBasedDialog.setDsndControl(dsndControl);
					sampleBasedDialog.setOptions(DSoundTool.options);
					sampleBasedDialog.open();
				}
			}
		});

		// The tools menu
		JMenu toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		menuBar.add(toolsMenu);
		JMenuItem genMidiMenuItem = new JMenuItem("Generate midi file");
		toolsMenu.add(genMidiMenuItem);
		genMidiMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GenMidiFileDialog midiDialog = new GenMidiFileDialog(frame);
				// No local variable shadows options in this handler, so this passes the shared
				// static Options.
				midiDialog.setOptions(options);
				midiDialog.open();
			}
		});

		// The help menu
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(helpMenu);
		JMenuItem manualMenuItem = new JMenuItem("Manual");
		helpMenu.add(manualMenuItem);
		manualMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The browser is tried only when the platform supports Desktop; an unsupported
				// platform or any Throwable from browse falls back to a dialog showing the
				// address.
				boolean success = false;
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(new URI("http://www.drumsoft.example/dsoundtool/manual/index.html"));
						success = true;
					}
				} catch (Throwable t) {
				}
				if (!success) {
					JOptionPane.showMessageDialog(frame,
							"Please check the manual at\nhttp://www.drumsoft.example/dsoundtool/manual/index.html");
				}
			}
		});
		JMenuItem examplesMenuItem = new JMenuItem("Examples");
		helpMenu.add(examplesMenuItem);
		examplesMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same fallback as the manual item: if the browser cannot be opened, the address
				// is shown in a message dialog.
				boolean success = false;
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(new URI("http://www.drumsoft.example/dsoundtool/examples.html"));
						success = true;
					}
				} catch (Throwable t) {
				}
				if (!success) {
					JOptionPane.showMessageDialog(frame,
							"Please check for examples at\nhttp://www.drumsoft.example/dsoundtool/examples.html");
				}
			}
		});
		JMenuItem supportMenuItem = new JMenuItem("Support");
		helpMenu.add(supportMenuItem);
		supportMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(frame,
						"Please send any bug report, suggestion, question or comment to \ninfo@drumsoft.example");
			}
		});
		JMenuItem licenseMenuItem = new JMenuItem("License");
		helpMenu.add(licenseMenuItem);
		licenseMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ShowLicenseDialog licenseDialog = new ShowLicenseDialog(frame);
				licenseDialog.open();
			}
		});
		JMenuItem aboutMenuItem = new JMenuItem("About DSoundTool");
		helpMenu.add(aboutMenuItem);
		aboutMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Shows the VERSION constant together with the name.
				JOptionPane.showMessageDialog(frame,
						"DSoundTool version " + VERSION + "\n(c) Example Audio AB, Sweden");
			}
		});

		return menuBar;
	}

	/**
	 * Creates the toolbar along the top of the main window.
	 */
	public JToolBar createToolBar() {
		// The toolbar is fixed in place, not floatable.
		JToolBar toolBar = new JToolBar("");
		toolBar.setFloatable(false);

		JButton button = null;

		button = new JButton();
		button.setToolTipText("Open .dsnd file");
		button.setIcon(createImageIcon("script_go.png"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DSoundTool.this.openFile();
			}
		});
		toolBar.add(button);

		// An empty label of spaces serves only as a visual gap before the demo buttons.
		toolBar.add(new JLabel("     "));

		playDemoButton = new JButton();
		playDemoButton.setToolTipText("Start demo");
		playDemoButton.setIcon(createImageIcon("sound.png"));
		// The play button is enabled by dsndChanged once a sound is loaded; the stop button
		// follows the demo player's playing state through updateState.
		playDemoButton.setEnabled(false);
		playDemoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Plays one of the demos added by registerMidiDemos, chosen by the demo player.
				dsndControl.getDemoPlayer().playRandom();
			}
		});
		toolBar.add(playDemoButton);
		stopDemoButton = new JButton();
		stopDemoButton.setToolTipText("Stop demo");
		stopDemoButton.setIcon(createImageIcon("sound_mute.png"));
		stopDemoButton.setEnabled(false);
		stopDemoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dsndControl.getDemoPlayer().stopPlaying();
			}
		});
		toolBar.add(stopDemoButton);

		return toolBar;
	}

	/**
	 * The main panel that contains the toolbar, the output area and the sound
	 * view.
	 */
	public Container createContentPane() {

		// Create a panel that uses BorderLayout (the default).
		JPanel contentPane = new JPanel(new BorderLayout());

		// Create the tool bar component.
		JToolBar toolBar = createToolBar();

		contentPane.setLayout(new BorderLayout());
		contentPane.setOpaque(true);
		contentPane.add(toolBar, BorderLayout.PAGE_START);

		// Add a scrolled text area to report actions
		jtAreaOutput = new JTextArea(5, 30);
		jtAreaOutput.setEditable(false);
		jspPane = new JScrollPane(jtAreaOutput);
		contentPane.add(jspPane, BorderLayout.CENTER);
		// The view is built around this content pane and the shared control; the tool then
		// subscribes to the control so later sound changes reach dsndChanged.
		dsndView = new DSoundView(contentPane, dsndControl);
		dsndView.open();
		dsndControl.addSessionListener(this);

		return contentPane;
	}

	/**
	 * Resolves the name relative to this class's package; when the resource is missing it prints
	 * to stderr and returns null, so callers receive null instead of an icon.
	 */
	protected static ImageIcon createImageIcon(String path) {
		java.net.URL imgURL = DSoundTool.class.getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL);
		} else {
			System.err.println("Couldn't find image file: " + path);
			return null;
		}
	}

	private void openFile() {
		// Asks only when there are unsaved changes, and only an explicit No aborts; Yes, or
		// closing the dialog, goes on to the file chooser.
		if (dsndControl.isDirty() && JOptionPane.showConfirmDialog(null, "Discard changes?", "Discard changes?",
				JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
			return;
		}
		File file = UIUtils.openDsndFile(frame);
		if (file != null) {
			RiffParser parser = new RiffParser();
			try {
				// The wait cursor is reset in the inner finally, so it clears after the parse,
				// even when the parse fails or is retried.
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				DSound dsnd = null;
				try {
					dsnd = parser.parseDsndFile(file);
				} catch (DaoException ex) {

					// A retry happens only when the parse failed from lack of memory and a sound
					// is currently loaded; unloading it first gives the second parse room. A
					// second failure propagates to the outer catch and is reported.
					if (ex.getCause() != null && ex.getCause() instanceof OutOfMemoryError
							&& dsndControl.getDsnd() != null) {
						System.out.println("unload current and try again");
						// first unload current dsnd, force gc and try again
						dsndControl.unloadDsnd();
						System.gc();
						dsnd = parser.parseDsndFile(file);
						System.out.println("retry succeeded");
					} else {
						throw ex;
					}
				} finally {
					frame.setCursor(Cursor.getDefaultCursor());
				}
				// Only after a successful parse does the control receive the sound, then its file,
				// then a cleared dirty flag; on failure the control is left as it was, except for
				// a sound unloaded by the retry.
				dsnd.setName(file.getName());
				dsndControl.setDsnd(dsnd);
				dsndControl.setFile(file);
				dsndControl.setDirty(false);
			} catch (Exception ex) {
				UIUtils.handleException(frame, ex);
			}
		}
	}

	/**
	 * The file names are resolved next to this class, and each channel array goes unchanged to the
	 * demo player.
	 */
	private void registerMidiDemos() {
		registerMidi("hihat_opening.mid", new int[] { 3, 8, 9 });
		registerMidi("ride.mid", new int[] { 1, 3, 8 });
		registerMidi("snare3.mid", new int[] { 3 });
		registerMidi("snare1.mid", new int[] { 3 });
		registerMidi("snare2.mid", new int[] { 3 });

	}

	/**
	 * A missing resource is skipped silently, so only the demos that are found get registered.
	 */
	private void registerMidi(String name, int[] channels) {
		URL url = DSoundTool.class.getResource(name);
		if (url != null) {
			dsndControl.getDemoPlayer().addDemo(url, channels);
		}
	}

	/**
	 * Closing the window does nothing by itself; the listener routes it through exit, which can
	 * decline to quit when there are unsaved changes.
	 */
	private void setWindowListener() {
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new MyWindowListener());
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event dispatch thread.
	 */
	private static void createGUI() {
		// Any failure to set the look and feel is ignored and the default one stays.
		// Slider.paintValue is turned off in both the look-and-feel defaults and the UIManager
		// table.
		try {
			// Set System L&F
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			UIManager.getLookAndFeelDefaults().put("Slider.paintValue", Boolean.FALSE);
			UIManager.put("Slider.paintValue", false);
		} catch (Exception e) {
		}

		// Create and set up the window.
		JFrame frame = new JFrame("DSoundTool");
		ImageIcon icon = createImageIcon("DSoundTool.png");
		frame.setIconImage(icon.getImage());

		// The frame must be assigned before setWindowListener and before any handler runs, since
		// they all use it; the constructor itself does not touch it.
		DSoundTool dSoundTool = new DSoundTool();

		dSoundTool.frame = frame;
		dSoundTool.setWindowListener();

		// Add menu
		frame.setJMenuBar(dSoundTool.createJMenuBar());

		// Add pane containing the toolbar etc.
		frame.setContentPane(dSoundTool.createContentPane());

		// First-start defaults cap the window at 800x600, centered horizontally at the top of the
		// screen. For example, on a 1920x1080 screen it is 800x600 at x = (1920-800)/2 = 560, y =
		// 0; on a 640-wide screen the width is 640 and x is 0.
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		int screenWidth = (int) toolkit.getScreenSize().getWidth();
		int screenHeight = (int) toolkit.getScreenSize().getHeight();
		// Defaults for when starting for the first time, or when no options
		// file
		int defaultXSize = screenWidth;
		if (defaultXSize > 800) {
			defaultXSize = 800;
		}
		int defaultYSize = screenHeight;
		if (defaultYSize > 600) {
			defaultYSize = 600;
		}
		int defaultXLoc = (screenWidth - defaultXSize) / 2;
		int defaultYLoc = 0;

		// Read last saved or default values
		int xSize = options.getInt("frameXSize", defaultXSize);
		int ySize = options.getInt("frameYSize", defaultYSize);
		int xLoc = options.getInt("frameXLoc", defaultXLoc);
		int yLoc = options.getInt("frameYLoc", defaultYLoc);
		frame.setSize(xSize, ySize);
		frame.setLocation(xLoc, yLoc);

		// Display the window.
		frame.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Expects events from menu items, since the source is cast to JMenuItem; it logs the item
		// text and its short class name.
		JMenuItem source = (JMenuItem) (e.getSource());
		String s = "Menu Item source: " + source.getText() + " (an instance of " + getClassName(source) + ")";
		jtAreaOutput.append(s + "\n");
		jtAreaOutput.setCaretPosition(jtAreaOutput.getDocument().getLength());
	}

	@Override
	public void dsndChanged(DSound dsnd, File file) {
		// The previous sound is freed only when it is replaced by a different object; when the
		// same sound is reported again, the view is updated in place instead.
		if (dsndView.getDsnd() != null && dsndView.getDsnd() != dsnd) {
			dsndView.getDsnd().free();
		}
		String changeIndication = "";
		if (dsndControl.isDirty()) {
			changeIndication = "*";
		}
		// An asterisk marks unsaved changes, as in "DSoundTool - *kick.dsnd".
		frame.setTitle(TITLE + " - " + changeIndication + file.getName());
		if (dsnd != dsndView.getDsnd()) {
			dsndView.setDsnd(dsnd);
		} else {
			dsndView.updateDsnd();
		}
		dsndView.setFile(file);

		// Each sound-dependent item is enabled exactly when a sound is present, and disabled again
		// for null.
		splitMenuItem.setEnabled(dsnd != null);
		saveMenuItem.setEnabled(dsnd != null);
		saveAsMenuItem.setEnabled(dsnd != null);
		improveMenuItem.setEnabled(dsnd != null);
		trimMenuItem.setEnabled(dsnd != null);
		playDemoButton.setEnabled(dsnd != null);
		updateState();
		frame.repaint();
	}

	private void updateState() {
		// The stop button tracks whether the demo player is currently playing.
		stopDemoButton.setEnabled(dsndControl.getDemoPlayer().isPlaying());

	}

	@Override
	public void eventNotification(String eventString) {
		// Session events are printed to stdout and only refresh the stop button.
		System.out.println("Event: " + eventString);
		updateState();
	}

	/**
	 * Reports the changed state of a menu item in the output area.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Logs the item text and whether its check box became selected or unselected.
		JMenuItem source = (JMenuItem) (e.getSource());
		String s = "Menu Item source: " + source.getText() + " (an instance of " + getClassName(source) + ")" + "\n"
				+ "    State of check Box: " + ((e.getStateChange() == ItemEvent.SELECTED) ? "selected" : "unselected");
		jtAreaOutput.append(s + "\n");
		jtAreaOutput.setCaretPosition(jtAreaOutput.getDocument().getLength());
	}

	/**
	 * Saves the sound to the given file. Unless overwrite is set, the user is
	 * first asked whether it is ok to write the file.
	 */
	public void saveDsnd(File file, boolean overwrite, DSound dsnd) {
		// A null file is ignored. The extension is added only when the name has no dot at all:
		// "snare" becomes "snare.dsnd", while "snare.v2" is kept as it is.
		if (file != null) {
			// add .dsnd-extension if no extension
			if (file.getName().indexOf('.') < 0) {
				file = new File(file.getParentFile(), file.getName() + ".dsnd");
			}

			// Recorded before the overwrite question, so the latest file is updated even when the
			// user declines the write.
			UIUtils.setLatestDsndFile(file);

			boolean proceed = overwrite;
			if (!overwrite) {
				proceed = UIUtils.okToWrite(frame, file);
			}

			if (proceed) {
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					// Now save to the new output file
					RiffSaver riffSaver = new RiffSaver();
					// The control's volume controls are saved along with the sound. Name, file and
					// dirty flag change only after save returns; an exception skips them, keeps
					// the sound dirty and reaches the calling handler.
					riffSaver.save(file, dsnd, dsndControl.getVolumeControls());
					dsnd.setName(file.getName());
					dsndControl.setFile(file);
					dsndControl.setDirty(false);
				} finally {
					frame.setCursor(Cursor.getDefaultCursor());
				}
			}
		}
	}

	void exit() {

		// Window geometry is saved before the unsaved-changes prompt, so it is stored even when
		// the user chooses not to quit.
		options.set("frameXSize", frame.getSize().width);
		options.set("frameYSize", frame.getSize().height);
		options.set("frameXLoc", frame.getLocation().x);
		options.set("frameYLoc", frame.getLocation().y);
		options.save();

		// The app exits only on Yes or when nothing is dirty; otherwise the window stays open.
		if (dsndControl.isDirty()) {
			if (JOptionPane.showConfirmDialog(null, "You have made changes - really quit?", "Really Quit?",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				System.exit(0);
			}
		} else {
			System.exit(0);
		}
	}

	/**
	 * Useful method to output just the class name instead of the fully
	 * qualified name.
	 */
	protected String getClassName(Object o) {
		// Keeps the text after the last dot, so "javax.swing.JMenuItem" gives "JMenuItem"; a name
		// with no dot gives lastIndexOf -1 and is returned whole.
		String classString = o.getClass().getName();
		int dotIndex = classString.lastIndexOf(".");
		return classString.substring(dotIndex + 1);
	}

	public static void main(String[] args) {

		// Schedule a job for the event dispatch thread:
		// creating and showing this application's GUI.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createGUI();
			}
		});
	}

	/**
	 * Window listener that asks before closing the main window.
	 */
	class MyWindowListener implements WindowListener {
		@Override
		public void windowClosing(java.awt.event.WindowEvent e) {
			exit();
		}

		@Override
		public void windowOpened(WindowEvent arg0) {
		}

		@Override
		public void windowClosed(WindowEvent arg0) {
		}

		@Override
		public void windowIconified(WindowEvent arg0) {
		}

		@Override
		public void windowDeiconified(WindowEvent arg0) {
		}

		@Override
		public void windowActivated(WindowEvent arg0) {
		}

		@Override
		public void windowDeactivated(WindowEvent arg0) {
		}

	}

}
