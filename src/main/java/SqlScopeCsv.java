/*
 * Runs SQL typed into a Swing window against an in-memory H2 database, first loading each
 * CSVREAD('path' ...) call in the query into a local temporary table. Pressing execute scans the
 * text for CSVREAD calls, copies each file into a table, and indexes those of its columns that the
 * query names in alias.column form. It then rewrites the query to read from those tables, runs it
 * and shows the rows as tab-separated text. The copy button puts that text on the system
 * clipboard.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SqlScopeCsv extends JFrame {

	private static final long serialVersionUID = 1L;

	private JTextArea sqlArea;
	private JTextArea resultArea;

	public SqlScopeCsv() {
		setTitle("SqlScopeCsv - 汎用高速CSV SQLクライアント");
		setSize(850, 650);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLocationRelativeTo(null);

		// 上部：SQL入力エリア（約5〜6行の高さ）
		sqlArea = new JTextArea(6, 50);
		sqlArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
		sqlArea.setLineWrap(true);
		// The sample query passes its charset option as exactly ", NULL, 'charset=Windows-31J')",
		// the one option spelling that the rewrite step below recognises and replaces.
		sqlArea.setText("SELECT\n" +
				"    c.category_name,\n" +
				"    m.customer_id,\n" +
				"    SUM(CAST(o.amount AS BIGINT)) AS total_amount\n" +
				"FROM " +
				"CSVREAD('C:/data/orders.csv', NULL, 'charset=Windows-31J') AS o\n" + 
				"LEFT JOIN " + 
				"CSVREAD('C:/data/customers.csv', NULL, 'charset=Windows-31J') AS m\n" + 
				"  ON o.customer_code = m.customer_code\n" + 
				"LEFT JOIN " +
				"CSVREAD('C:/data/categories.csv', NULL, 'charset=Windows-31J') AS c\n" + 
				"  ON m.category_id = c.category_id\n" + 
				"GROUP BY\n" + 
				"    c.category_name, m.customer_id\n" + 
				"ORDER BY\n" + 
				"    total_amount DESC");

		JScrollPane sqlScroll = new JScrollPane(sqlArea);

		JButton btnExecute = new JButton("SQL実行 (自動INDEX)");
		btnExecute.setFont(new Font("SansSerif", Font.BOLD, 13));

		JPanel sqlPanel = new JPanel(new BorderLayout(5, 5));
		sqlPanel.setBorder(BorderFactory.createTitledBorder("SQL文を入力 (どんなCSVREAD文でもOK)"));
		sqlPanel.add(sqlScroll, BorderLayout.CENTER);
		sqlPanel.add(sqlExecutePanel(btnExecute), BorderLayout.EAST);

		JPanel topContainer = new JPanel(new BorderLayout(5, 5));
		topContainer.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		topContainer.add(sqlPanel, BorderLayout.CENTER);

		// 中央：結果表示エリア
		resultArea = new JTextArea();
		resultArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		JScrollPane resultScroll = new JScrollPane(resultArea);
		resultScroll.setBorder(BorderFactory.createTitledBorder("実行結果 (タブ区切り)"));

		// 下部：ボタンエリア
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

		JButton btnCopy = new JButton("結果を全選択してコピー (Excel貼り付け用)");
		bottomPanel.add(btnCopy);

		add(topContainer, BorderLayout.NORTH);
		add(resultScroll, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);

		btnExecute.addActionListener(e -> executeGenericFastSql());
		btnCopy.addActionListener(e -> copyToClipboard());
	}

	private JPanel sqlExecutePanel(JButton btnExecute) {
		JPanel p = new JPanel(new BorderLayout());
		p.add(btnExecute, BorderLayout.CENTER);
		return p;
	}

	private void executeGenericFastSql() {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database open after the connection below is
		// closed.
		String url = "jdbc:h2:mem:testdb;DB_CLOSE_DELAY=-1";
		String rawSql = sqlArea.getText().trim();

		if (rawSql.isEmpty())
			return;
		resultArea.setText("処理中...");

		try {
			// Loads the H2 driver class; if H2 is not on the classpath, this throws, and the catch
			// block shows the error.
			Class.forName("org.h2.Driver");

			try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement stmt = conn.createStatement()) {

				// ==========================================================
				// 【汎用・自動チューニング】 SQLに含まれるCSVREADをすべて抽出・変換・インデックス化
				// ==========================================================
				// 正規表現： CSVREAD('ファイル名' ... ) を探す
				Pattern pattern = Pattern.compile("CSVREAD\\s*\\(\\s*'([^']+)'", Pattern.CASE_INSENSITIVE);
				// The matcher walks the unchanged rawSql while execSql is rewritten, so
				// replacements never shift the positions the matcher is reading.
				Matcher matcher = pattern.matcher(rawSql);

				String execSql = rawSql;
				int tableIndex = 1;

				// 1. 一時テーブルへの高速化変換
				Pattern colPattern = Pattern.compile("(\\w+)\\.(\\w+)", Pattern.CASE_INSENSITIVE);
				while (matcher.find()) {
					String csvPath = matcher.group(1);
					String tempTableName = "AUTO_TMP_TBL_" + tableIndex;

					// メモリテーブルを新規生成（charset指定の無いCSVREADは、元のSQLと同じくCSVREAD既定の文字コードで読む）
					String csvOptions = execSql.contains(matcher.group(0) + ", NULL, 'charset=Windows-31J')") ? ", NULL, 'charset=Windows-31J'" : "";
					// Clearing a table of the same name first lets the CREATE below run without a
					// name clash.
					stmt.execute("DROP TABLE IF EXISTS " + tempTableName);
					stmt.execute("CREATE LOCAL TEMPORARY TABLE " + tempTableName + 
						" AS SELECT * FROM CSVREAD('" + csvPath + "'" + csvOptions + ")");

					// 【自動インデックス】 このテーブルの内部に含まれる実カラムをDBから取得して自動でINDEX化
					Set<String> targetColumns = new HashSet<>();
					// Only the part after the dot is compared, so a column is indexed if any alias
					// in the query uses its name, not just this table's alias.
					Matcher colMatcher = colPattern.matcher(rawSql);
					// WHERE 1=0 returns no rows, so only the column metadata of the new table is
					// fetched.
					try (ResultSet rsMeta = stmt.executeQuery("SELECT * FROM " + tempTableName + " WHERE 1=0")) {
						ResultSetMetaData meta = rsMeta.getMetaData();
						int colCount = meta.getColumnCount();
						
						// SQL中に登場する「別名.カラム名」形式の参照を全て収集
						while (colMatcher.find()) {
							String colName = colMatcher.group(2); // 「.」以降のカラム名を取得
							// テーブルに実在するカラムか確認してセットに登録
							for (int i = 1; i <= colCount; i++) {
								// Case is ignored here, but the set stores the column name as the
								// database reports it, so the quoted identifier in CREATE INDEX
								// matches exactly.
								if (meta.getColumnName(i).equalsIgnoreCase(colName)) {
									targetColumns.add(meta.getColumnName(i));
								}
							}
						}
					}

					// 収集したカラムに対してインデックスを自動発行
					int idxSeq = 1;
					for (String colName : targetColumns) {
						// ★HashSetにより同一カラムへのINDEXは重複生成されない
						stmt.execute("CREATE INDEX idx_" + tableIndex + "_" + idxSeq + " ON " + tempTableName + "(\"" + colName + "\")");
						idxSeq++;
					}
					// SQL内の元のCSVREAD文字列をメモリ上の高速一時テーブル名に置換
					execSql = execSql.replace(matcher.group(0) + ", NULL, 'charset=Windows-31J')", tempTableName);
					execSql = execSql.replace(matcher.group(0) + ")", tempTableName);
					tableIndex++;
				}

				// 2. 変換後の高速SQLを実行
				ResultSet rs = stmt.executeQuery(execSql);

				// 3. UIに結果をレンダリング
				ResultSetMetaData metaData = rs.getMetaData();
				int columnCount = metaData.getColumnCount();

				// The first line holds column names and each later line one row, with tabs between
				// fields, so the text pastes into spreadsheet cells.
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= columnCount; i++) {
					sb.append(metaData.getColumnName(i));
					if (i < columnCount)
						sb.append("\t");
				}
				sb.append("\n");

				while (rs.next()) {
					for (int i = 1; i <= columnCount; i++) {
						String val = rs.getString(i);
						if (val == null)
							val = "";
						// Line breaks inside a value become spaces, keeping each row on one line;
						// SQL NULL was already turned into an empty string.
						val = val.replaceAll("\r\n|\r|\n", " ");
						sb.append(val);
						if (i < columnCount)
							sb.append("\t");
					}
					sb.append("\n");
				}

				resultArea.setText(sb.toString());
				resultArea.setCaretPosition(0);

			}
		} catch (Exception ex) {
			// Any failure, from driver loading, CSV reading, index creation or the query itself,
			// ends here and clears the result area.
			JOptionPane.showMessageDialog(this, "SQLエラーが発生しました:\n" + ex.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
			resultArea.setText("");
		}
	}

	private void copyToClipboard() {
		String text = resultArea.getText();
		// Skips the copy when there is no result or only the placeholder text set at the start of
		// execution.
		if (text.isEmpty() || text.equals("処理中..."))
			return;

		StringSelection selection = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
		JOptionPane.showMessageDialog(this, "コピーしました！Excelに貼り付けられます。");
	}

	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread.
		SwingUtilities.invokeLater(() -> new SqlScopeCsv().setVisible(true));
	}
}
