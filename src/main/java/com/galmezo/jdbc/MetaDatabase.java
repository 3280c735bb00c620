/*
 * Answers JDBC metadata calls for one PolyConnection. Most capability queries return fixed values,
 * a few read flags or fields from the connection, and the table, column and index listings run the
 * catalog queries below on a fresh MetaStatement through MetaTables, MetaColumns or MetaIndexInfo.
 * Each listing is built by nextSet calls then finalSet, and may afterwards be filtered in memory
 * by keep. setConnection must come before any method that reads connect, and unsupported listings
 * and lookups throw what PolyException.exception(6) builds instead of returning a result.
 */
package com.galmezo.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MetaDatabase implements PolyDatabaseMetaData {

/**
 * Lists every catalog table ordered by name; it takes no parameter, so the name pattern given to
 * getTables goes to MetaTables separately.
 */
static final String TABLES_SQL = "select TABLE_NAME, TABLE_TYPE, IS_SYSTEM from POLY.TABLES order by TABLE_NAME";
/**
 * Takes one parameter, a table name, bound from the PolyItem that getColumns rebinds for each
 * table; rows come back in ORDINAL order.
 */
static final String COLUMNS_SQL = "select COLUMN_NAME, TYPE_NAME, WIDTH, NOT_NULL, TABLE_NAME from POLY.COLUMNS where TABLE_NAME = ? order by ORDINAL";
/**
 * Rows are grouped by index and ordered by ORDINAL within each, so a multi-column index comes out
 * as consecutive rows.
 */
static final String INDEX_SQL = "select INDEX_NAME, ORDINAL, COLUMN_NAME, IS_UNIQUE from POLY.INDEXES where TABLE_NAME = ? order by INDEX_NAME, ORDINAL";

/**
 * Null until setConnection; getURL, getUserName, isReadOnly and the other connection-backed
 * answers dereference it.
 */
protected PolyConnection connect;

/**
 * Drops the rows whose value in column is not one of values, then rewinds r.
 */
private static ResultSet keep(MetaResultSet r, int column, List values) throws SQLException {
	while(r.next()) if(!values.contains(r.getObject(column))) r.resultSet.removeElementAt(r.currPtr--);
	// The loop above removes the current row from the resultSet vector and steps currPtr back one,
	// so the row that slides into the freed slot is visited next: rows A, B, C kept to {A, C}
	// remove B at currPtr 1, currPtr goes to 0, and the next step lands on 1, now C. Values are
	// matched with List.contains, that is by equals. Setting -1 puts the cursor before the first
	// row again, so callers read the surviving rows from the start.
	r.currPtr = -1;
	return r;
	}

/**
 * Leaves connect null; setConnection supplies it.
 */
public MetaDatabase() {
	}

public void setConnection(PolyConnection connect) {
	this.connect = connect;
	}

/**
 * Fixed answers like this one do not depend on the connection; the answers that vary read connect.
 */
public boolean allProceduresAreCallable() throws SQLException {
	return false;
	}

public boolean allTablesAreSelectable() throws SQLException {
	return false;
	}

public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
	return false;
	}

public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
	return false;
	}

public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
	return false;
	}

public boolean deletesAreDetected(int type) throws SQLException {
	return false;
	}

public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
	return false;
	}

public boolean generatedKeyAlwaysReturned() throws SQLException {
	return false;
	}

/**
 * Throws instead of returning an empty ResultSet; every method below that throws
 * PolyException.exception(6) behaves the same, so tools that probe metadata must catch
 * SQLException.
 */
public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getCatalogs() throws SQLException {
	throw PolyException.exception(6);
	}

/**
 * Catalog and schema terms are empty, in line with every supportsCatalogs and supportsSchemas
 * answer being false.
 */
public String getCatalogSeparator() throws SQLException {
	return "";
	}

public String getCatalogTerm() throws SQLException {
	return "";
	}

public ResultSet getClientInfoProperties() throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

/**
 * Gathers the names of the tables matching tableNamePattern, then runs COLUMNS_SQL once per name
 * into one MetaColumns result; catalog and schemaPattern are passed on to getTables, which does
 * not use them.
 */
public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
	ArrayList<String> names = new ArrayList<>();
	// types is null, so no keep filter applies; column 3 of this result holds the table name, as
	// in the JDBC getTables layout, and the result is closed before the column queries start.
	ResultSet t = getTables(catalog, schemaPattern, tableNamePattern, null);
	while(t.next()) names.add(t.getString(3));
	t.close();
	// One parameter slot whose value is filled per table below; columnNamePattern goes to
	// MetaColumns rather than into COLUMNS_SQL.
	MetaColumns c = new MetaColumns(new MetaStatement(connect), COLUMNS_SQL, columnNamePattern, new PolyItem[]{new PolyItem(0, null)}, true);
	for(String name : names) {
		// Rebinding the single slot and calling nextSet runs the query for that table; when no
		// table matches, the loop is skipped and only finalSet runs.
		c.getUsing()[0].value = name;
		c.nextSet();
		}
	// finalSet must follow the last nextSet before the result is handed out.
	c.finalSet();
	return c;
	}

public Connection getConnection() throws SQLException {
	// The PolyConnection given to setConnection, or null before that call.
	return connect;
	}

public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
	throw PolyException.exception(6);
	}

public int getDatabaseMajorVersion() throws SQLException {
	throw PolyException.exception(6);
	}

public int getDatabaseMinorVersion() throws SQLException {
	throw PolyException.exception(6);
	}

public String getDatabaseProductName() throws SQLException {
	return "Galmezo";
	}

public String getDatabaseProductVersion() throws SQLException {
	// Hexadecimal form of the connection's version number: a value of 66051 (0x10203) reads 10203.
	return Long.toHexString(connect.getDBVersion());
	}

public int getDefaultTransactionIsolation() throws SQLException {
	// Matches supportsTransactionIsolationLevel, which accepts only this level.
	return Connection.TRANSACTION_SERIALIZABLE;
	}

public int getDriverMajorVersion() {
	return PolyVersion.DRIVER_MAJOR_VERSION;
	}

public int getDriverMinorVersion() {
	return PolyVersion.DRIVER_MINOR_VERSION;
	}

public String getDriverName() throws SQLException {
	// Names the JdbcDriver class in this package.
	return "com.galmezo.jdbc.JdbcDriver";
	}

public String getDriverVersion() throws SQLException {
	return PolyVersion.DRIVER_PRODUCT_VERSION;
	}

public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
	throw PolyException.exception(6);
	}

public String getExtraNameCharacters() throws SQLException {
	return "";
	}

public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

public String getIdentifierQuoteString() throws SQLException {
	// A single double-quote character.
	return "\"";
	}

public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
	// The table name is bound straight into INDEX_SQL's parameter; catalog, schema and approximate
	// are not used.
	MetaIndexInfo i = new MetaIndexInfo(new MetaStatement(connect), INDEX_SQL, null, new PolyItem[]{new PolyItem(0, table)}, true);
	// tableName is set on the result before nextSet runs the query.
	i.tableName = table;
	i.nextSet();
	i.finalSet();
	// In the JDBC getIndexInfo layout column 4 is NON_UNIQUE, so when unique is true keep leaves
	// only rows whose value equals Boolean.FALSE, the unique indexes; with unique false every row
	// stays.
	return unique ? keep(i, 4, Arrays.asList(Boolean.FALSE)) : i;
	}

public int getJDBCMajorVersion() throws SQLException {
	// Reports JDBC version 4.0.
	return 4;
	}

public int getJDBCMinorVersion() throws SQLException {
	return 0;
	}

/**
 * In JDBC a 0 here means no limit or an unknown limit; every getMax method in this class returns
 * it.
 */
public int getMaxBinaryLiteralLength() throws SQLException {
	return 0;
	}

public int getMaxCatalogNameLength() throws SQLException {
	return 0;
	}

public int getMaxCharLiteralLength() throws SQLException {
	return 0;
	}

public int getMaxColumnNameLength() throws SQLException {
	return 0;
	}

public int getMaxColumnsInGroupBy() throws SQLException {
	return 0;
	}

public int getMaxColumnsInIndex() throws SQLException {
	return 0;
	}

public int getMaxColumnsInOrderBy() throws SQLException {
	return 0;
	}

public int getMaxColumnsInSelect() throws SQLException {
	return 0;
	}

public int getMaxColumnsInTable() throws SQLException {
	return 0;
	}

public int getMaxConnections() throws SQLException {
	return 0;
	}

public int getMaxCursorNameLength() throws SQLException {
	return 0;
	}

public int getMaxIndexLength() throws SQLException {
	return 0;
	}

public int getMaxProcedureNameLength() throws SQLException {
	return 0;
	}

public int getMaxRowSize() throws SQLException {
	return 0;
	}

public int getMaxSchemaNameLength() throws SQLException {
	return 0;
	}

public int getMaxStatementLength() throws SQLException {
	return 0;
	}

public int getMaxStatements() throws SQLException {
	return 0;
	}

public int getMaxTableNameLength() throws SQLException {
	return 0;
	}

public int getMaxTablesInSelect() throws SQLException {
	return 0;
	}

public int getMaxUserNameLength() throws SQLException {
	return 0;
	}

/**
 * The function lists are empty, so no numeric, string, system or time-date functions are
 * advertised.
 */
public String getNumericFunctions() throws SQLException {
	return "";
	}

public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

public String getProcedureTerm() throws SQLException {
	return "";
	}

public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

public int getResultSetHoldability() throws SQLException {
	throw PolyException.exception(6);
	}

public RowIdLifetime getRowIdLifetime() throws SQLException {
	// Row ids are reported as not supported.
	return RowIdLifetime.ROWID_UNSUPPORTED;
	}

public String getSQLKeywords() throws SQLException {
	return "";
	}

public int getSQLStateType() throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getSchemas() throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
	throw PolyException.exception(6);
	}

public String getSchemaTerm() throws SQLException {
	return "";
	}

public String getSearchStringEscape() throws SQLException {
	// The Java literal holds one backslash character.
	return "\\";
	}

public String getStringFunctions() throws SQLException {
	return "";
	}

public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

public String getSystemFunctions() throws SQLException {
	return "";
	}

public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getTableTypes() throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
	// No SQL parameter: tableNamePattern goes to MetaTables, and catalog and schemaPattern are not
	// used.
	MetaTables t = new MetaTables(new MetaStatement(connect), TABLES_SQL, tableNamePattern, null, true);
	t.nextSet();
	t.finalSet();
	// With types given, keep compares column 4, TABLE_TYPE in the JDBC getTables layout, by equals
	// against the array: types holding only the string TABLE keeps just rows of that exact type,
	// and an empty array removes every row; null skips filtering.
	return types == null ? t : keep(t, 4, Arrays.asList(types));
	}

public String getTimeDateFunctions() throws SQLException {
	return "";
	}

public ResultSet getTypeInfo() throws SQLException {
	throw PolyException.exception(6);
	}

public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
	throw PolyException.exception(6);
	}

public String getURL() throws SQLException {
	// Read from the connection's url field at call time.
	return connect.url;
	}

public String getUserName() throws SQLException {
	return connect.user;
	}

public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
	throw PolyException.exception(6);
	}

public boolean insertsAreDetected(int type) throws SQLException {
	return false;
	}

public boolean isCatalogAtStart() throws SQLException {
	return false;
	}

public boolean isReadOnly() throws SQLException {
	// Delegates to the connection, so the answer follows its current read-only setting.
	return connect.isReadOnly();
	}

public boolean isWrapperFor(Class<?> iface) throws SQLException {
	// Throws rather than answering false, and unwrap below does the same.
	throw PolyException.exception(6);
	}

public boolean locatorsUpdateCopy() throws SQLException {
	return false;
	}

public boolean nullPlusNonNullIsNull() throws SQLException {
	return false;
	}

/**
 * No null ordering is claimed: all four nullsAreSorted answers are false.
 */
public boolean nullsAreSortedAtEnd() throws SQLException {
	return false;
	}

public boolean nullsAreSortedAtStart() throws SQLException {
	return false;
	}

public boolean nullsAreSortedHigh() throws SQLException {
	return false;
	}

public boolean nullsAreSortedLow() throws SQLException {
	return false;
	}

public boolean othersDeletesAreVisible(int type) throws SQLException {
	// Changes by others are reported visible only to TYPE_SCROLL_SENSITIVE result sets; the next
	// two methods answer the same way, while own deletes, inserts and updates below are always
	// reported invisible.
	return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

public boolean othersInsertsAreVisible(int type) throws SQLException {
	return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

public boolean othersUpdatesAreVisible(int type) throws SQLException {
	return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

public boolean ownDeletesAreVisible(int type) throws SQLException {
	return false;
	}

public boolean ownInsertsAreVisible(int type) throws SQLException {
	return false;
	}

public boolean ownUpdatesAreVisible(int type) throws SQLException {
	return false;
	}

public boolean storesLowerCaseIdentifiers() throws SQLException {
	return false;
	}

public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
	return false;
	}

public boolean storesMixedCaseIdentifiers() throws SQLException {
	return false;
	}

public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
	return false;
	}

public boolean storesUpperCaseIdentifiers() throws SQLException {
	return false;
	}

public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
	return false;
	}

public boolean supportsANSI92EntryLevelSQL() throws SQLException {
	return false;
	}

public boolean supportsANSI92FullSQL() throws SQLException {
	return false;
	}

public boolean supportsANSI92IntermediateSQL() throws SQLException {
	return false;
	}

public boolean supportsAlterTableWithAddColumn() throws SQLException {
	// Add-column and drop-column support follow the same connection flag, so they are always
	// reported together.
	return connect.isSQLAlterSupported();
	}

public boolean supportsAlterTableWithDropColumn() throws SQLException {
	return connect.isSQLAlterSupported();
	}

public boolean supportsBatchUpdates() throws SQLException {
	return false;
	}

public boolean supportsCatalogsInDataManipulation() throws SQLException {
	return false;
	}

public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
	return false;
	}

public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
	return false;
	}

public boolean supportsCatalogsInProcedureCalls() throws SQLException {
	return false;
	}

public boolean supportsCatalogsInTableDefinitions() throws SQLException {
	return false;
	}

public boolean supportsColumnAliasing() throws SQLException {
	return false;
	}

public boolean supportsConvert() throws SQLException {
	return false;
	}

public boolean supportsConvert(int fromType, int toType) throws SQLException {
	return false;
	}

public boolean supportsCoreSQLGrammar() throws SQLException {
	return false;
	}

public boolean supportsCorrelatedSubqueries() throws SQLException {
	return false;
	}

public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
	return false;
	}

public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
	return false;
	}

public boolean supportsDifferentTableCorrelationNames() throws SQLException {
	return false;
	}

public boolean supportsExpressionsInOrderBy() throws SQLException {
	return false;
	}

public boolean supportsExtendedSQLGrammar() throws SQLException {
	return false;
	}

public boolean supportsFullOuterJoins() throws SQLException {
	return false;
	}

public boolean supportsGetGeneratedKeys() throws SQLException {
	return false;
	}

public boolean supportsGroupBy() throws SQLException {
	return false;
	}

public boolean supportsGroupByBeyondSelect() throws SQLException {
	return false;
	}

public boolean supportsGroupByUnrelated() throws SQLException {
	return false;
	}

public boolean supportsIntegrityEnhancementFacility() throws SQLException {
	return false;
	}

public boolean supportsLikeEscapeClause() throws SQLException {
	return false;
	}

public boolean supportsLimitedOuterJoins() throws SQLException {
	return false;
	}

public boolean supportsMinimumSQLGrammar() throws SQLException {
	return false;
	}

public boolean supportsMixedCaseIdentifiers() throws SQLException {
	return false;
	}

public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
	return false;
	}

public boolean supportsMultipleOpenResults() throws SQLException {
	return false;
	}

public boolean supportsMultipleResultSets() throws SQLException {
	return false;
	}

public boolean supportsMultipleTransactions() throws SQLException {
	return false;
	}

public boolean supportsNamedParameters() throws SQLException {
	return false;
	}

public boolean supportsNonNullableColumns() throws SQLException {
	// The one fixed true answer among the SQL feature checks.
	return true;
	}

public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
	return false;
	}

public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
	return false;
	}

public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
	return false;
	}

public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
	return false;
	}

public boolean supportsOrderByUnrelated() throws SQLException {
	return false;
	}

public boolean supportsOuterJoins() throws SQLException {
	return false;
	}

public boolean supportsPositionedDelete() throws SQLException {
	return false;
	}

public boolean supportsPositionedUpdate() throws SQLException {
	return false;
	}

public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
	// True for the six pairs of the three types with read-only or updatable: TYPE_FORWARD_ONLY
	// with CONCUR_UPDATABLE gives true, while any other type value makes supportsResultSetType
	// false and so the whole answer false.
	return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
	}

public boolean supportsResultSetHoldability(int holdability) throws SQLException {
	return false;
	}

public boolean supportsResultSetType(int type) throws SQLException {
	// Every standard JDBC result set type is accepted.
	return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE || type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

public boolean supportsSavepoints() throws SQLException {
	return false;
	}

public boolean supportsSchemasInDataManipulation() throws SQLException {
	return false;
	}

public boolean supportsSchemasInIndexDefinitions() throws SQLException {
	return false;
	}

public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
	return false;
	}

public boolean supportsSchemasInProcedureCalls() throws SQLException {
	return false;
	}

public boolean supportsSchemasInTableDefinitions() throws SQLException {
	return false;
	}

public boolean supportsSelectForUpdate() throws SQLException {
	return false;
	}

public boolean supportsStatementPooling() throws SQLException {
	return false;
	}

public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
	return false;
	}

public boolean supportsStoredProcedures() throws SQLException {
	// Read from the connection rather than fixed.
	return connect.isSQLCallSupported();
	}

public boolean supportsSubqueriesInComparisons() throws SQLException {
	return false;
	}

public boolean supportsSubqueriesInExists() throws SQLException {
	return false;
	}

public boolean supportsSubqueriesInIns() throws SQLException {
	return false;
	}

public boolean supportsSubqueriesInQuantifieds() throws SQLException {
	return false;
	}

public boolean supportsTableCorrelationNames() throws SQLException {
	return false;
	}

public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
	// Only serializable, the level getDefaultTransactionIsolation reports.
	return level == Connection.TRANSACTION_SERIALIZABLE;
	}

public boolean supportsTransactions() throws SQLException {
	// Transactions are reported as supported, though only at one isolation level.
	return true;
	}

public boolean supportsUnion() throws SQLException {
	return false;
	}

public boolean supportsUnionAll() throws SQLException {
	return false;
	}

public <T> T unwrap(Class<T> iface) throws SQLException {
	// Throws for every interface, with no unwrapping.
	throw PolyException.exception(6);
	}

public boolean updatesAreDetected(int type) throws SQLException {
	return false;
	}

public boolean usesLocalFilePerTable() throws SQLException {
	// Neither this nor usesLocalFiles claims local file storage.
	return false;
	}

public boolean usesLocalFiles() throws SQLException {
	return false;
	}

} /* MetaDatabase */
