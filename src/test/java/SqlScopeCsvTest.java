/*
 * Exercises the real SqlScopeCsv window end to end. The class setup writes Windows-31J CSV files
 * into a temporary folder and calls main. It then walks the component tree to find the frame, the
 * SQL and result text areas, and the execute and copy buttons. Tests set text and click buttons on
 * the event thread, then read the result area. Clicks that raise a modal dialog are queued, so the
 * test thread can read the dialog's message and dispose it. All tests share the one window through
 * the static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// main が開く実際のウィンドウを部品ツリーから探し、ボタンを押して確かめる
public class SqlScopeCsvTest {

	/**
	 * The folder is created once before the first test and removed after the last, so the CSV
	 * files outlive each single test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Frame frame;
	private static JTextArea sqlArea;
	private static JTextArea resultArea;
	private static AbstractButton btnExecute;
	private static AbstractButton btnCopy;
	private static String dir;
	private static String defaultSql;

	@BeforeClass
	public static void startWindow() throws Exception {
		// Windows-31J のCSV（Z99 は顧客に無いので LEFT JOIN で空欄になる）
		dir = tmp.getRoot().toURI().getPath();
		writeCsv("orders.csv", "order_id,customer_code,amount\n1,A01,1000\n2,B02,500\n3,A01,250\n4,C03,3000\n5,Z99,70\n");
		writeCsv("customers.csv", "customer_code,customer_id,category_id\nA01,顧客一郎,1\nB02,顧客二郎,2\nC03,顧客三郎,1\n");
		writeCsv("categories.csv", "category_id,category_name\n1,食品\n2,雑貨\n");

		SqlScopeCsv.main(new String[0]);
		// Waits until events already queued on the event thread, such as those from main, have run
		// before frames are searched.
		SwingUtilities.invokeAndWait(() -> { });
		// If no showing SqlScopeCsv frame exists, frame stays null and findAll below fails.
		for (Frame f : Frame.getFrames())
			if (f instanceof SqlScopeCsv && f.isShowing())
				frame = f;
		// 上のSQL入力欄が先、下の結果欄が後
		List<JTextArea> areas = findAll(frame, JTextArea.class);
		sqlArea = areas.get(0);
		resultArea = areas.get(1);
		defaultSql = sqlArea.getText();
		// Buttons are matched by label prefix; a label that matches neither leaves the field null.
		for (AbstractButton b : findAll(frame, AbstractButton.class)) {
			if (b.getText().startsWith("SQL実行"))
				btnExecute = b;
			if (b.getText().startsWith("結果を全選択してコピー"))
				btnCopy = b;
		}
	}

	@Test
	public void startShowsWindowWithDefaultSql() {
		assertEquals("SqlScopeCsv - 汎用高速CSV SQLクライアント", frame.getTitle());
		assertTrue(defaultSql.contains("FROM CSVREAD('C:/data/orders.csv', NULL, 'charset=Windows-31J') AS o\n"));
	}

	@Test
	public void executeDefaultSqlGivesTsvTwice() throws Exception {
		String sql = defaultSql.replace("C:/data/", dir);
		// Order totals per customer: A01 is 1000+250=1250, C03 is 3000 and B02 is 500. Z99 has no
		// customer, so its 70 comes with an empty category and an empty name.
		String expected = "CATEGORY_NAME\tCUSTOMER_ID\tTOTAL_AMOUNT\n"
				+ "食品\t顧客三郎\t3000\n"
				+ "食品\t顧客一郎\t1250\n"
				+ "雑貨\t顧客二郎\t500\n"
				+ "\t\t70\n";
		assertEquals(expected, execute(sql));
		// 同じJVMで2回目：一時テーブルとINDEXがぶつからない
		assertEquals(expected, execute(sql));
	}

	@Test
	public void executeShortFormAndEmptySql() throws Exception {
		// charset指定の無い短い形は、CSVREAD既定の UTF-8 で一時テーブルに読む
		Files.write(tmp.newFile("utf8.csv").toPath(), "customer_code,customer_id\nB02,顧客二郎\n".getBytes("UTF-8"));
		String expected = "CUSTOMER_ID\n顧客二郎\n";
		assertEquals(expected, execute("SELECT m.customer_id FROM CSVREAD('" + dir + "utf8.csv') AS m WHERE m.customer_code = 'B02'"));
		// 空のSQLでは何もしない
		assertEquals(expected, execute("  \n "));
	}

	@Test
	public void executeBadSqlShowsErrorAndClearsResult() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			resultArea.setText("前の結果");
			sqlArea.setText("SELECT * FROM no_such_table");
		});
		assertTrue(clickAndCloseDialog(btnExecute).startsWith("SQLエラーが発生しました:\n"));
		assertEquals("", resultArea.getText());
	}

	@Test
	public void copyPutsResultOnClipboard() throws Exception {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		String result = execute(defaultSql.replace("C:/data/", dir));
		assertEquals("コピーしました！Excelに貼り付けられます。", clickAndCloseDialog(btnCopy));
		assertEquals(result, clipboard.getData(DataFlavor.stringFlavor));

		// 空や「処理中...」のときはコピーもダイアログも無い
		for (String text : new String[] { "", "処理中..." }) {
			clipboard.setContents(new StringSelection("元のまま"), null);
			SwingUtilities.invokeAndWait(() -> resultArea.setText(text));
			// This is queued rather than waited on, so a dialog would be found instead of
			// blocking; the empty invokeAndWait lets the click run first.
			SwingUtilities.invokeLater(btnCopy::doClick);
			SwingUtilities.invokeAndWait(() -> { });
			assertNull(shownDialog());
			assertEquals("元のまま", clipboard.getData(DataFlavor.stringFlavor));
		}
	}

	/**
	 * A click that opened a modal dialog would hold this invokeAndWait until the dialog closed, so
	 * error cases use clickAndCloseDialog.
	 */
	private static String execute(String sql) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			sqlArea.setText(sql);
			btnExecute.doClick();
		});
		return resultArea.getText();
	}

	private static void writeCsv(String name, String text) throws Exception {
		// Uses the charset named in the default SQL's CSVREAD options.
		Files.write(tmp.newFile(name).toPath(), text.getBytes("Windows-31J"));
	}

	private static JDialog shownDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return (JDialog) w;
		return null;
	}

	// モーダルダイアログが出るボタンを押し、そのメッセージを読んで閉じる
	private static String clickAndCloseDialog(AbstractButton button) throws Exception {
		CountDownLatch clicked = new CountDownLatch(1);
		// The modal dialog blocks doClick, but its nested event loop still runs the empty
		// invokeAndWait below, so the test thread continues while the dialog is open.
		SwingUtilities.invokeLater(() -> {
			button.doClick();
			clicked.countDown();
		});
		SwingUtilities.invokeAndWait(() -> { });
		JDialog dialog = shownDialog();
		String message = String.valueOf(findAll(dialog, JOptionPane.class).get(0).getMessage());
		SwingUtilities.invokeAndWait(dialog::dispose);
		// Disposing the dialog lets doClick return; the latch confirms the handler finished within
		// 10 seconds.
		assertTrue(clicked.await(10, TimeUnit.SECONDS));
		return message;
	}

	/**
	 * Depth first, with each parent before its children, so the result follows screen containment
	 * order; sqlArea being index 0 depends on this.
	 */
	private static <T> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(findAll((Container) c, type));
		}
		return found;
	}
}
