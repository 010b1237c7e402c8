/*
 * Runs the send window: it builds a fixed Swing layout, installs a FileDrop handler with a
 * DropListener on the content pane, and shows a drop area, a read-only key field and a totals
 * line. When the window opens, an HttpFileServer is started with the DialogServerHost listener
 * made in the constructor, and a QrCodeWorker runs behind a modal ProgressDialog. readFiles runs a
 * ReadFilesWorker in the same way. Workers and listeners share state through the package-private
 * fields files, totalSize, transferServer, totalsLabel, dropLabel and keyField. Closing goes
 * through onWindowClosing, which asks for confirmation while clients are connected, then
 * closeWindow stops the server.
 */
package com.telmenia.superbeam.pc;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.telmenia.superbeam.pc.server.HttpFileServer;
import com.telmenia.superbeam.pc.server.ServerHost;
import com.telmenia.superbeam.pc.server.SharedItem;
import com.telmenia.superbeam.pc.util.AppSettings;
import com.telmenia.superbeam.pc.util.FileDrop;
import com.telmenia.superbeam.pc.util.MatrixImages;
import com.telmenia.superbeam.pc.util.SizeFormat;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import net.ip.util.IpAddresses;

public class SendDialog extends JDialog {

	/**
	 * The shared items and their summed byte count; updateTotals reads both, so they must be
	 * changed together to keep the totals line correct.
	 */
	ArrayList<SharedItem> files = new ArrayList<SharedItem>();
	long totalSize = 0;
	ProgressDialog progressDialog;
	/**
	 * Null until onWindowOpened creates it; closeWindow and onWindowClosing test for null, but
	 * updateTotals calls it directly, so updateTotals may only run after the window has opened.
	 */
	HttpFileServer transferServer;
	/**
	 * Created once in the constructor with this dialog, then handed to the HttpFileServer when the
	 * window opens.
	 */
	ServerHost transferListener;
	ImageIcon qrIcon;
	String sharingKey;
	/**
	 * The IPv4 address passed to the constructor, converted once to an int by IpAddresses.toInt.
	 */
	int ip = 0;
	/**
	 * When non-null and non-empty, closeWindow ends the JVM after disposing the dialog; otherwise
	 * control returns to whoever showed the dialog.
	 */
	String[] launchArgs;

	public SendDialog(java.awt.Frame parent, boolean modal, Inet4Address inet4Address, String[] launchArgs) {
		super(parent, true);
		initComponents();
		setLocationRelativeTo(parent);

		ip = IpAddresses.toInt(inet4Address.getHostAddress());
		progressDialog = new ProgressDialog(parent, true);
		// Puts the label text centred below its icon, so the hint text sits under the drop image.
		dropLabel.setHorizontalTextPosition(JLabel.CENTER);
		dropLabel.setVerticalTextPosition(JLabel.BOTTOM);
		this.launchArgs = launchArgs;
		transferListener = new DialogServerHost(this);

		// Loads the bundled TrueType font at size 20 for the key field; try-with-resources closes
		// the stream, and any exception, including a missing resource, only prints a trace and
		// leaves the field's default font.
		try (InputStream fontStream = Main.class.getResourceAsStream("/com/telmenia/superbeam/pc/resources/droid-mono-slashed.ttf")) {
			Font keyFont = Font.createFont(Font.TRUETYPE_FONT, fontStream).deriveFont(20f);
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			ge.registerFont(keyFont);
			keyField.setFont(keyFont);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Drop handling covers the whole content pane, not just dropLabel.
		new FileDrop(getContentPane(), true, new DropListener(this));
		// Visibility is set before the pack below, so hiding the steps lets the window shrink to
		// the QR panel alone.
		stepsPanel.setVisible(AppSettings.showInstructions());

		// A second pack is needed because the key font and the steps visibility changed after
		// initComponents packed.
		pack();
	}

	/**
	 * Returns a QR image or null: null data, and any IllegalArgumentException or WriterException
	 * from encoding, give null with a trace printed, so callers must handle a null image.
	 */
	static BufferedImage makeQrImage(String data, int size) {
		if (data == null)
			return null;

		MultiFormatWriter writer = new MultiFormatWriter();
		try {
			return MatrixImages.toBufferedImage(writer.encode(data, BarcodeFormat.QR_CODE, 300, 300, null));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sorts the array in place; the order is whatever FileComparator defines for this dialog.
	 */
	protected final void sortFiles(File[] files) {
		Arrays.sort(files, new FileComparator(this));
	}

	/**
	 * Stops the server only if onWindowOpened created it, disposes the dialog, and exits the
	 * process only when launch arguments were given.
	 */
	final void closeWindow() {
		if (transferServer != null)
			transferServer.stop(true);

		dispose();

		if (launchArgs != null &&
				launchArgs.length > 0)
			System.exit(0);
	}

	/**
	 * Builds the totals HTML from files and totalSize and appends a red client count only while
	 * getClientCount is above zero; for example, 3 files and no clients show only the files and
	 * size parts, while one client adds Connected clients: 1.
	 */
	static void updateTotals(SendDialog dialog) {
		String text = "<html>Total files: <b>" + dialog.files.size() + "</b> | Total size: <b>"
				+ SizeFormat.format(dialog.totalSize) + "</b>";
		if (dialog.transferServer.getClientCount() > 0)
			text = text + " | <font color='red'>Connected clients: <b>" + dialog.transferServer.getClientCount() + "</b></font>";
		text = text + "</html>";
		dialog.totalsLabel.setText(text);
	}

	static void readFiles(SendDialog dialog, File[] files) {
		dialog.progressDialog.setProgress(-1);
		dialog.progressDialog.setMessage("Reading files...");
		// The worker must be started before setVisible, because showing the modal ProgressDialog
		// blocks this call until the dialog is hidden.
		new ReadFilesWorker(dialog, files).execute();
		dialog.progressDialog.setVisible(true);
	}

	/**
	 * With DO_NOTHING_ON_CLOSE set, this handler alone decides: with no server or no clients it
	 * closes at once, otherwise only a Yes answer closes.
	 */
	static void onWindowClosing(SendDialog dialog, WindowEvent event) {
		int choice = JOptionPane.YES_OPTION;
		if (dialog.transferServer != null && dialog.transferServer.getClientCount() > 0)
			choice = JOptionPane.showConfirmDialog(dialog,
					"There are active transmissions running, do you really want to close?", "Confirm", JOptionPane.YES_NO_OPTION);

		if (choice == JOptionPane.YES_OPTION)
			dialog.closeWindow();
	}

	static void onWindowOpened(SendDialog dialog, WindowEvent event) {
		try {
			// transferServer is assigned before start, so if start throws, closeWindow in the
			// catch still finds it and stops it.
			dialog.transferServer = new HttpFileServer(dialog.transferListener);
			dialog.transferServer.start();
			dialog.progressDialog.setProgress(-1);
			dialog.progressDialog.setMessage("Generating QR Code");
			// As in readFiles, the worker is executed before the blocking modal setVisible; it
			// gets an empty list because no files have been dropped at first open.
			new QrCodeWorker(dialog, new ArrayList<File>()).execute();
			dialog.progressDialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			// The dialog is hidden first so the error box is not shown over the dead window, and
			// closeWindow then disposes it and may exit.
			dialog.setVisible(false);
			JOptionPane.showMessageDialog(dialog,
					"Failed to start SuperBeam service: \n- Close any program that uses port 8080.\n- Add an exception for Java on your firewall.",
					"Error", JOptionPane.ERROR_MESSAGE);
			dialog.closeWindow();
		}
	}

	private JPanel stepsPanel;
	private BadgeLabel badge1;
	private BadgeLabel badge2;
	private BadgeLabel badge3;
	private JLabel networkText;
	private JLabel dropText;
	private JLabel openText;
	private JLabel keyIcon;
	private JPanel qrPanel;
	JLabel totalsLabel;
	JLabel dropLabel;
	JTextField keyField;

	/**
	 * Creates every component and the three GroupLayouts; it must run before the rest of the
	 * constructor, which uses dropLabel, keyField and stepsPanel.
	 */
	private void initComponents() {
		stepsPanel = new JPanel();
		openText = new JLabel();
		badge3 = new BadgeLabel();
		dropText = new JLabel();
		badge1 = new BadgeLabel();
		networkText = new JLabel();
		badge2 = new BadgeLabel();
		qrPanel = new JPanel();
		dropLabel = new JLabel();
		keyField = new JTextField();
		totalsLabel = new JLabel();
		keyIcon = new JLabel();

		// Closing the window does nothing by itself, so whether the dialog closes depends entirely
		// on the window listener added below.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("SuperBeam | Send files & folders"); // NOI18N
		setResizable(false);
		addWindowListener(new SendWindowListener(this));

		openText.setText("<html>Open <b>SuperBeam</b> on the receiving device, then scan the <b>QR code</b>, or enter the <b>sharing key</b> below.</html>"); // NOI18N
		openText.setVerticalAlignment(SwingConstants.TOP);

		badge3.setHorizontalAlignment(SwingConstants.CENTER);
		badge3.setText("3"); // NOI18N
		badge3.setFont(new java.awt.Font("DejaVu Sans", 1, 12)); // NOI18N

		dropText.setText("<html><b>Drag and drop</b> all files and folders you want to share <b>into this window</b>.</html>"); // NOI18N
		dropText.setVerticalAlignment(SwingConstants.TOP);

		badge1.setHorizontalAlignment(SwingConstants.CENTER);
		badge1.setText("1"); // NOI18N
		badge1.setFont(new java.awt.Font("DejaVu Sans", 1, 12)); // NOI18N

		networkText.setText("<html>Make sure that the <b>receiving device</b> is connected to the <b>same network</b> as your computer.</html>"); // NOI18N
		networkText.setVerticalAlignment(SwingConstants.TOP);

		badge2.setHorizontalAlignment(SwingConstants.CENTER);
		badge2.setText("2"); // NOI18N
		badge2.setFont(new java.awt.Font("DejaVu Sans", 1, 12)); // NOI18N

		// Each step row is a 20 px badge beside its text; text rows are 37 px high, separated by
		// unrelated gaps, after a 19 px top gap.
		GroupLayout stepsPanelLayout = new GroupLayout(stepsPanel);
		stepsPanel.setLayout(stepsPanelLayout);
		stepsPanelLayout.setHorizontalGroup(
				stepsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 449, Short.MAX_VALUE)
				.addGroup(stepsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(stepsPanelLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(stepsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(stepsPanelLayout.createSequentialGroup()
												.addComponent(badge1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(networkText, GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE))
												.addGroup(GroupLayout.Alignment.TRAILING, stepsPanelLayout.createSequentialGroup()
														.addComponent(badge2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(dropText, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
														.addGroup(GroupLayout.Alignment.TRAILING, stepsPanelLayout.createSequentialGroup()
																.addComponent(badge3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(openText, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
																.addContainerGap()))
				);
		stepsPanelLayout.setVerticalGroup(
				stepsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 160, Short.MAX_VALUE)
				.addGroup(stepsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(stepsPanelLayout.createSequentialGroup()
								.addGap(19, 19, 19)
								.addGroup(stepsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(badge1, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
										.addComponent(networkText, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(stepsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(badge2, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
												.addComponent(dropText, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
												.addGroup(stepsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(badge3, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
														.addComponent(openText, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE))
														.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
				);

		dropLabel.setFont(new java.awt.Font("DejaVu Sans", 2, 12)); // NOI18N
		dropLabel.setHorizontalAlignment(SwingConstants.CENTER);
		dropLabel.setIcon(new ImageIcon(getClass().getResource("/com/telmenia/superbeam/pc/resources/drop_files.png"))); // NOI18N
		dropLabel.setText("<html><p align=\"center\">Please drop some files to see the QR code</p></html>"); // NOI18N

		// The key is shown for reading only: it cannot be edited or take focus.
		keyField.setEditable(false);
		keyField.setHorizontalAlignment(SwingConstants.CENTER);
		keyField.setFocusable(false);

		totalsLabel.setFont(new java.awt.Font("DejaVu Sans", 0, 10)); // NOI18N
		totalsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		totalsLabel.setText("<html>Total files: <b>0</b> | Total size: <b>0 B</b></html>"); // NOI18N

		keyIcon.setIcon(new ImageIcon(getClass().getResource("/com/telmenia/superbeam/pc/resources/icon_key.png"))); // NOI18N

		// The drop label is fixed at 250 by 250 px, above a row of the 24 px key icon and the 220
		// px key field, with the totals line at the bottom.
		GroupLayout qrPanelLayout = new GroupLayout(qrPanel);
		qrPanel.setLayout(qrPanelLayout);
		qrPanelLayout.setHorizontalGroup(
				qrPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(qrPanelLayout.createSequentialGroup()
						.addGap(18, 18, 18)
						.addGroup(qrPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(qrPanelLayout.createSequentialGroup()
										.addComponent(keyIcon, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(keyField, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
										.addComponent(dropLabel, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE))
										.addContainerGap(18, Short.MAX_VALUE))
										.addComponent(totalsLabel)
				);
		qrPanelLayout.setVerticalGroup(
				qrPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(qrPanelLayout.createSequentialGroup()
						.addComponent(dropLabel, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(qrPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(keyIcon, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(keyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(totalsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(0, 6, Short.MAX_VALUE))
				);

		// The QR panel keeps its preferred size and is centred by stretchable gaps on both sides,
		// while the steps panel spans the full width above it.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(stepsPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(qrPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(stepsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(qrPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				);

		pack();
	}
}
