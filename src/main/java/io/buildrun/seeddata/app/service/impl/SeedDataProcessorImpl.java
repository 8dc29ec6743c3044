/*
 * Applies seed records to a relational database over one JDBC connection per call, turning each
 * record into an insert, update or delete of a base table row plus matching rows in a companion
 * language table. processRecords drives the flow: queryByUnique looks the row up by the fields
 * flagged unique, then an insert, update or delete runs, and after a write the row is read back so
 * its stored values, such as primary keys, can key the language rows. checkColumns checks table
 * and column names against database metadata before most statements run, and every value is bound
 * as a string parameter. Language tables are found by a naming rule, not by metadata links.
 */
package io.buildrun.seeddata.app.service.impl;

import io.buildrun.seeddata.api.vo.FieldData;
import io.buildrun.seeddata.api.vo.RecordData;
import io.buildrun.seeddata.app.service.SeedDataProcessor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SeedDataProcessorImpl implements SeedDataProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SeedDataProcessorImpl.class);

    @Override
    public synchronized List<RecordData> processRecords(List<RecordData> records, DataSource dataSource) {
        List<RecordData> results = new LinkedList<>();
        try (Connection connection = dataSource.getConnection()) {
            for (RecordData record : records) {
                try {
                    // Null means no row matched the unique fields; otherwise the copy carries the
                    // column values stored in the database.
                    RecordData queryRecord = queryByUnique(record, connection);
                    if (Boolean.TRUE.equals(record.getDelete())) {
                        if (queryRecord != null) {
                            // 删除新增的 language
                            deleteRecord(queryRecord, connection);
                            // The base row goes first, then its language rows, both keyed from the
                            // database copy, so primary key values come from the stored row rather
                            // than the input.
                            deleteRecordLanguages(queryRecord, connection);
                        }
                        results.add(record);
                    } else {
                        // 添加或更新数据
                        if (queryRecord == null) {
                            insertRecord(record, connection);
                        } else {
                            updateRecord(record, connection);
                        }
                        // Read back after the write so that primary keys the database generated on
                        // insert are present for the language rows and for the result.
                        queryRecord = queryByUnique(record, connection);
                        // If the read-back finds nothing, the record is left out of the results
                        // without a log entry.
                        if (queryRecord != null) {
                            // 查询存在时允许处理 language
                            processRecordLanguages(queryRecord, connection);
                            // 添加成功, 记录结果
                            results.add(queryRecord);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Seed data process record {} exception.", record, e);
                }

            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return results;
    }

    /**
     * Groups the record's language fields by language and writes one language row per language.
     * Fields flagged primary form the key, and a primary field is taken as a key even if it names
     * a language; fields with neither flag are ignored here. Example: primary id "7", name in "en"
     * "Apple" and name in "fr" "Pomme" give keys {id=7} and two maps, en to {name=Apple} and fr to
     * {name=Pomme}, so processRecordLanguage runs twice.
     */
    private void processRecordLanguages(RecordData record, Connection connection) throws SQLException {
        Map<String, String> primaryKeys = new HashMap<>();
        Map<String, Map<String, String>> languageFields = new HashMap<>();
        for (FieldData field : record.getFields()) {
            if (Boolean.TRUE.equals( field.getPrimary() )) {
                primaryKeys.put(field.getName(), field.getValue());
                continue;
            }
            if (field.getLanguage() != null) {
                Map<String, String> fields = languageFields.computeIfAbsent(field.getLanguage(), key-> new HashMap<>());
                fields.put(field.getName(), field.getValue());
            }
        }
        // With no language fields nothing is checked, so records whose table has no language table
        // pass through.
        if (languageFields.size() == 0) {
            return;
        }
        // The same keys map goes to every call, and each call overwrites its "lang" entry with the
        // current language.
        for (String language : languageFields.keySet()) {
            processRecordLanguage(language, record.getTable(), primaryKeys, languageFields.get(language), connection);
        }
    }

    /**
     * Matches language rows on the record's non-null primary fields; with none, or no language
     * table holding them, it only logs.
     */
    private void deleteRecordLanguages(RecordData record, Connection connection) throws SQLException {
        StringJoiner whereJoiner = new StringJoiner(" AND ");
        List<String> updateParameters = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        StringBuilder sql = new StringBuilder();

        // 拼接 sql 语句
        sql.append("DELETE FROM ");
        sql.append(solveLanguageTable(record.getTable()));
        sql.append(" WHERE ");
        for (FieldData field : record.getFields()) {
            if (!Boolean.TRUE.equals(field.getPrimary())) {
                continue;
            }
            if (field.getValue() == null) {
                continue;
            }
            // Conditions and their parameters are added in the same order, so placeholder i binds
            // updateParameters entry i-1.
            whereJoiner.add(field.getName() + "=?");
            updateParameters.add(field.getValue());
            columns.add(field.getName());
        }
        if (whereJoiner.length() == 0) {
            LOGGER.warn("record primary keys is empty skip delete language {}", record);
            return;
        }
        sql.append(whereJoiner.toString());
        try {
            checkColumns(solveLanguageTable(record.getTable()), columns, connection);
        } catch (IllegalArgumentException e) {
            // No language table, or none keyed on these fields, so it holds no rows to delete.
            LOGGER.warn("record has no language table skip delete language {}", record);
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int updateParameterIndex = 0; updateParameterIndex < updateParameters.size(); updateParameterIndex++) {
                statement.setString(updateParameterIndex + 1, updateParameters.get(updateParameterIndex));
            }
            // One row per language, or none where nothing was translated.
            statement.executeUpdate();
        }
    }

    /**
     * Adds the language under the "lang" key, validates every key and field column against the
     * language table, then updates the row if one exists for these keys and language, or inserts
     * it. A missing table or column throws IllegalArgumentException before any statement runs, and
     * the caller logs it for that record.
     */
    private void processRecordLanguage(String language, String table, Map<String, String> keys, Map<String, String> fields, Connection connection) throws SQLException {
        String languageTable = solveLanguageTable(table);
        // Changes the caller's map, so the language is part of both the existence check and the
        // row that gets written.
        keys.put("lang", language);
        List<String> columns = new ArrayList<>(keys.keySet());
        columns.addAll(fields.keySet());
        checkColumns(languageTable, columns, connection);
        if (checkLanguageRecordExists(languageTable, keys, connection)) {
            updateLanguageRecord(languageTable, keys, fields, connection);
        } else {
            insertLanguageRecord(languageTable, keys, fields, connection);
        }
    }

    /**
     * Only a trailing "_b" is dropped before "_tl" is added: "order_b" gives "order_tl", and
     * "order" also gives "order_tl".
     */
    private String solveLanguageTable(String table) {
        String baseTable = table.endsWith("_b") ? table.substring(0, table.length() - 2) : table;
        return baseTable + "_tl";
    }

    /**
     * Throws IllegalArgumentException when no table in the connection's catalog matches the name,
     * ignoring case, or when any listed column is null or missing from that table; an empty list
     * passes once the table exists. Names are only checked, not quoted, so this lookup is what
     * ties the identifiers the other methods put into SQL text to real tables and columns.
     */
    private void checkColumns(String table, Collection<String> columns, Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String catalog = connection.getCatalog();
        String tableName = null;
        String tableSchema = null;
        // All schemas and table types are searched and the first case-insensitive match wins; its
        // exact name and schema are then used for the column lookup.
        try (ResultSet tables = metaData.getTables(catalog, null, null, null)) {
            while (tables.next()) {
                String name = tables.getString("TABLE_NAME");
                if (name != null && name.equalsIgnoreCase(table)) {
                    tableName = name;
                    tableSchema = tables.getString("TABLE_SCHEM");
                    break;
                }
            }
        }
        if (tableName == null) {
            throw new IllegalArgumentException("Table " + table + " not exists.");
        }
        Set<String> tableColumns = new HashSet<>();
        try (ResultSet resultSet = metaData.getColumns(catalog, tableSchema, tableName, null)) {
            while (resultSet.next()) {
                // getColumns treats the table name as a pattern in which "_" matches any single
                // character, so rows for other tables can come back; only the exact table's
                // columns are kept.
                if (tableName.equals(resultSet.getString("TABLE_NAME"))) {
                    tableColumns.add(resultSet.getString("COLUMN_NAME").toLowerCase());
                }
            }
        }
        // Comparison is in lower case, so "Name" matches a column reported as "NAME".
        for (String column : columns) {
            if (column == null || !tableColumns.contains(column.toLowerCase())) {
                throw new IllegalArgumentException("Column " + column + " not exists in table " + table + ".");
            }
        }
    }

    /**
     * Counts rows matching every key, the "lang" entry included, and reports whether at least one
     * exists.
     */
    private boolean checkLanguageRecordExists(String table, Map<String, String> keys, Connection connection) throws SQLException {
        StringJoiner whereJoiner = new StringJoiner(" AND ");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) FROM ");
        sql.append(table);
        sql.append(" WHERE ");
        List<String> parameters = new LinkedList<>();
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            whereJoiner.add(entry.getKey() + "=?");
            parameters.add(entry.getValue());
        }
        sql.append(whereJoiner.toString());
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setString(i + 1, parameters.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                // COUNT(*) without grouping returns one row, so the result of next() is not
                // checked.
                resultSet.next();
                return resultSet.getLong("COUNT(*)") > 0L;
            }
        }
    }

    /**
     * Field columns come first and key columns after, with parameters appended in the same order
     * so each placeholder binds its own value. Exactly one inserted row is expected, and any other
     * count throws IllegalStateException.
     */
    private void insertLanguageRecord(String table, Map<String, String> keys, Map<String, String> fields, Connection connection) throws SQLException {
        List<String> insertParameters = new ArrayList<>();
        StringJoiner insertColumnsJoiner = new StringJoiner(",");
        StringJoiner insertParametersJoiner = new StringJoiner(",");
        for (String column : fields.keySet()) {
            insertColumnsJoiner.add(column);
            insertParametersJoiner.add("?");
            insertParameters.add(fields.get(column));
        }
        for (String column : keys.keySet()) {
            insertColumnsJoiner.add(column);
            insertParametersJoiner.add("?");
            insertParameters.add(keys.get(column));
        }

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append(table);
        sql.append(" ( ");
        sql.append(insertColumnsJoiner);
        sql.append(" ) VALUES ( ");
        sql.append(insertParametersJoiner);
        sql.append(" )");

        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int insertParameterIndex = 0; insertParameterIndex < insertParameters.size(); insertParameterIndex++) {
                statement.setString(insertParameterIndex + 1, insertParameters.get(insertParameterIndex));
            }
            if (statement.executeUpdate() != 1) {
                throw new IllegalStateException("Execute update result not one.");
            }
        }
    }

    /**
     * SET parameters are added before WHERE parameters, matching the placeholder order in a
     * statement such as "UPDATE t SET name=? WHERE id=? AND lang=?". The update must change
     * exactly one row.
     */
    private void updateLanguageRecord(String table, Map<String, String> keys, Map<String, String> fields, Connection connection) throws SQLException {
        StringJoiner whereJoiner = new StringJoiner(" AND ");
        List<String> parameters = new ArrayList<>();
        StringJoiner columnsJoiner = new StringJoiner(",");
        for (String column : fields.keySet()) {
            columnsJoiner.add(column + "=?");
            parameters.add(fields.get(column));
        }
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(table);
        sql.append(" SET ");
        sql.append(columnsJoiner);
        sql.append(" WHERE ");
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            whereJoiner.add(entry.getKey() + "=?");
            parameters.add(entry.getValue());
        }
        if (whereJoiner.length() == 1) {
            LOGGER.warn("record keys is empty skip language update {}", table);
            return;
        }
        sql.append(whereJoiner);
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setString(i + 1, parameters.get(i));
            }
            if (statement.executeUpdate() != 1) {
                throw new IllegalStateException("Execute update result not one.");
            }
        }
    }

    /**
     * Selects by every field flagged unique and turns the first returned row into a new
     * RecordData: each column becomes a field with a lower-cased name and its value read as a
     * string, taking the unique, primary and insert-only flags from the input field of the same
     * name. The input's language fields are appended as they are, so the copy can drive
     * processRecordLanguages and deleteRecordLanguages. Returns null when no row matches, and any
     * further rows are ignored.
     */
    private RecordData queryByUnique(RecordData record, Connection connection) throws SQLException {
        StringJoiner whereJoiner = new StringJoiner(" AND ");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(record.getTable());
        sql.append(" WHERE ");
        List<String> parameters = new LinkedList<>();
        List<String> columns = new ArrayList<>();
        for (FieldData field : record.getFields()) {
            if (!Boolean.TRUE.equals(field.getUnique())) {
                continue;
            }
            whereJoiner.add(field.getName() + "=?");
            parameters.add(field.getValue());
            columns.add(field.getName());
        }
        sql.append(whereJoiner);
        checkColumns(record.getTable(), columns, connection);
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setString(i + 1, parameters.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }
                ResultSetMetaData metaData = resultSet.getMetaData();
                RecordData result = new RecordData();
                result.setTable(record.getTable());
                result.setExternalId(record.getExternalId());
                List<FieldData> fields = new LinkedList<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String name = metaData.getColumnName(i).toLowerCase();
                    String value = resultSet.getString(i);
                    FieldData field = new FieldData();
                    // Columns without a same-named input field get no flags, so they are never
                    // used as keys later.
                    FieldData oldField = record.getField(name);
                    if (oldField != null) {
                        field.setUnique(oldField.getUnique());
                        field.setPrimary(oldField.getPrimary());
                        field.setInsertOnly(oldField.getInsertOnly());
                    }
                    field.setName(name);
                    field.setValue(value);
                    fields.add(field);
                }
                // 添加多语言字段
                for (FieldData field : record.getFields()) {
                    if (field.getLanguage() == null) {
                        continue;
                    }
                    fields.add(field);
                }
                result.setFields(fields);
                return result;
            }
        }
    }

    /**
     * Writes only plain fields that have a value; language fields go to the language table
     * afterwards, and a column left out takes its database default. Columns are checked before the
     * statement runs, and exactly one row must be inserted.
     */
    private void insertRecord(RecordData record, Connection connection) throws SQLException {
        List<String> parameters = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        StringJoiner insertColumnsJoiner = new StringJoiner(",");
        StringJoiner insertParametersJoiner = new StringJoiner(",");
        for (FieldData field : record.getFields()) {
            if (field.getLanguage() != null) {
                continue;
            }
            if (field.getValue() == null) {
                continue;
            }
            insertColumnsJoiner.add(field.getName());
            insertParametersJoiner.add("?");
            parameters.add(field.getValue());
            columns.add(field.getName());
        }

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append(record.getTable());
        sql.append(" ( ");
        sql.append(insertColumnsJoiner);
        sql.append(" ) VALUES ( ");
        sql.append(insertParametersJoiner);
        sql.append(" )");

        checkColumns(record.getTable(), columns, connection);
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int insertParameterIndex = 0; insertParameterIndex < parameters.size(); insertParameterIndex++) {
                statement.setString(insertParameterIndex + 1, parameters.get(insertParameterIndex));
            }
            if (statement.executeUpdate() != 1) {
                throw new IllegalStateException("Execute update result not one.");
            }
        }
    }

    /**
     * Sets every field that is not insert-only, unique or a language field and has a value, and
     * matches the row on the unique fields that have a value. Example: code (unique) "A1", name
     * "Apple" and created (insert-only) "x" give "UPDATE t SET name=? WHERE code=?" bound to
     * "Apple" then "A1". Exactly one row must change.
     */
    private void updateRecord(RecordData record, Connection connection) throws SQLException {
        StringJoiner whereJoiner = new StringJoiner(" AND ");
        List<String> updateParameters = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        StringJoiner updateColumnsJoiner = new StringJoiner(",");
        for (FieldData field : record.getFields()) {
            if (Boolean.TRUE.equals(field.getInsertOnly())) {
                continue;
            }
            if (Boolean.TRUE.equals(field.getUnique())) {
                continue;
            }
            if (field.getLanguage() != null) {
                continue;
            }
            if (field.getValue() == null) {
                continue;
            }
            updateColumnsJoiner.add(field.getName() + "=?");
            columns.add(field.getName());
            updateParameters.add(field.getValue());
        }
        // With nothing to change no statement runs, but the caller still reads the row back and
        // handles its language fields.
        if (updateColumnsJoiner.length() == 0) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append(record.getTable());
        sql.append(" SET ");
        sql.append(updateColumnsJoiner);
        sql.append(" WHERE ");
        for (FieldData field : record.getFields()) {
            if (!Boolean.TRUE.equals(field.getUnique())) {
                continue;
            }
            if (field.getValue() == null) {
                continue;
            }
            whereJoiner.add(field.getName() + "=?");
            updateParameters.add(field.getValue());
            columns.add(field.getName());
        }
        if (whereJoiner.length() == 0) {
            LOGGER.warn("record unique keys is empty skip update {}", record);
            return;
        }
        sql.append(whereJoiner);
        checkColumns(record.getTable(), columns, connection);
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int updateParameterIndex = 0; updateParameterIndex < updateParameters.size(); updateParameterIndex++) {
                statement.setString(updateParameterIndex + 1, updateParameters.get(updateParameterIndex));
            }
            if (statement.executeUpdate() != 1) {
                throw new IllegalStateException("Execute update result not one.");
            }
        }
    }

    /**
     * Deletes the single row matched by the unique fields that have values, and with none it only
     * logs. Any count other than one throws IllegalStateException, which the caller logs, and that
     * record's language rows are then left in place.
     */
    private void deleteRecord(RecordData record, Connection connection) throws SQLException {
        StringJoiner whereJoiner = new StringJoiner(" AND ");
        List<String> updateParameters = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        StringBuilder sql = new StringBuilder();

        // 拼接 sql 语句
        sql.append("DELETE FROM ");
        sql.append(record.getTable());
        sql.append(" WHERE ");
        for (FieldData field : record.getFields()) {
            if (!Boolean.TRUE.equals(field.getUnique())) {
                continue;
            }
            if (field.getValue() == null) {
                continue;
            }
            whereJoiner.add(field.getName() + "=?");
            updateParameters.add(field.getValue());
            columns.add(field.getName());
        }
        if (whereJoiner.length() == 0) {
            LOGGER.warn("record unique keys is empty skip delete {}", record);
            return;
        }
        sql.append(whereJoiner);
        checkColumns(record.getTable(), columns, connection);
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int updateParameterIndex = 0; updateParameterIndex < updateParameters.size(); updateParameterIndex++) {
                statement.setString(updateParameterIndex + 1, updateParameters.get(updateParameterIndex));
            }
            if (statement.executeUpdate() != 1) {
                throw new IllegalStateException("Execute update result not one.");
            }
        }
    }
}
