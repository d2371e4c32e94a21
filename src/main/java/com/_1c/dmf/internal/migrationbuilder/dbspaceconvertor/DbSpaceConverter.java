/*
 * Turns a validated IDbSpace into a MigrationModel and reports every table the model touches.
 * convertToMigrationModel validates the space, builds a NamesMap, then asks one helper per model
 * phase for its part; most helpers return a WithUsedDbTables that pairs their result with the
 * tables they used, and those sets are merged with the space's table groups. Controls and
 * transfers need an ISourceProcessor bound to a SQL connection that stays open only while they are
 * built. Transfers and renames are ordered by building dependency graphs and sorting them
 * topologically, and rename cycles are broken with temporary names.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import static com._1c.dmf.common.graph.GraphNode.graphNode;
import static com._1c.dmf.internal.migrationbuilder.dbspaceconvertor.TableTransferWithDependencies.tableTransferWithDependencies;
import static com._1c.dmf.model.migration.Clear.DeletedObject.deletedColumn;
import static com._1c.dmf.model.migration.Clear.DeletedObject.deletedIndex;
import static com._1c.dmf.model.migration.Clear.DeletedObject.deletedTable;
import static com._1c.dmf.model.migration.Clear.clear;
import static com._1c.dmf.model.migration.Commit.ClusteredIndexChanges.clusteredIndexChanges;
import static com._1c.dmf.model.migration.Commit.RenameOperation.renameColumn;
import static com._1c.dmf.model.migration.Commit.RenameOperation.renameIndex;
import static com._1c.dmf.model.migration.Commit.RenameOperation.renameTable;
import static com._1c.dmf.model.migration.Commit.commit;
import static com._1c.dmf.model.migration.Control.ControlItem.controlItem;
import static com._1c.dmf.model.migration.Control.control;
import static com._1c.dmf.model.migration.DataModification.dataModification;
import static com._1c.dmf.model.migration.DataTransfer.columnTransfer;
import static com._1c.dmf.model.migration.DataTransfer.dataTransfer;
import static com._1c.dmf.model.migration.DataTransfer.inDatabaseTransfer;
import static com._1c.dmf.model.migration.DataTransfer.intraTableTransfer;
import static com._1c.dmf.model.migration.DataTransfer.transferWithServerProcessing;
import static com._1c.dmf.model.migration.IndexCreation.indexCreation;
import static com._1c.dmf.model.migration.NewIndex.newIndex;
import static com._1c.dmf.model.migration.SchemaCreation.ChangedTable.changedTable;
import static com._1c.dmf.model.migration.SchemaCreation.NewTable.ClusteredIndex.clusteredIndex;
import static com._1c.dmf.model.migration.SchemaCreation.NewTable.newTable;
import static com._1c.dmf.model.migration.SchemaCreation.schemaCreation;
import static com._1c.dmf.source.Sources.filteredSource;
import static com._1c.dmf.source.Sources.orderedColumns;
import static java8.util.stream.RefStreams.concat;
import static java8.util.stream.RefStreams.of;

import com._1c.dmf.common.graph.Algorithms;
import com._1c.dmf.common.graph.GraphNode;
import com._1c.dmf.common.graph.GraphNode.GraphBuilder;
import com._1c.dmf.internal.migrationbuilder.dbspace.DbPosition;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbColumn;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbObject;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTransfer;
import com._1c.dmf.migrationbuilder.MigrationBuilderException;
import com._1c.dmf.model.migration.Clear;
import com._1c.dmf.model.migration.Commit;
import com._1c.dmf.model.migration.Control;
import com._1c.dmf.model.migration.DataTransfer;
import com._1c.dmf.model.migration.DataTransfer.ColumnTransfer;
import com._1c.dmf.model.migration.MigrationModel;
import com._1c.dmf.model.migration.NewIndex;
import com._1c.dmf.model.migration.SchemaCreation;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sourceframework.ISourceProcessor;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com._1c.dmf.sourceframework.visitor.SqlSourceAggregator;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.CreateViewOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableReference;
import com._1c.dmf.sqlframework.ISqlConnection;
import com._1c.dmf.sqlframework.ISqlDataSource;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.utils.common.UuidUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class DbSpaceConverter implements IDbSpaceConverter
{
	/**
	 * Prefix of the random names used to split a rename cycle; fillRenameGraph appends a dash-free
	 * random UUID, so each split gets a distinct temporary name.
	 */
	private static final String TEMP_NAME_PREFIX = "__tempName";
	/**
	 * Name given to the projection source wrapped around a server-processed row source; the column
	 * transfers built alongside it read their values back through this name.
	 */
	private static final SourceIdentifier TABLE_TRANSFER_SOURCE_NAME = SourceIdentifier.sourceName("transfer_source");

	private final IDbSpaceValidator dbSpaceValidator;
	private final INamesMapFactory namesMapFactory;
	private final ISourceProcessorFactory sourceProcessorFactory;
	private final ISqlDataSource sqlDataSource;

	public DbSpaceConverter(IDbSpaceValidator dbSpaceValidator, INamesMapFactory namesMapFactory,
		ISourceProcessorFactory sourceProcessorFactory, ISqlDataSource sqlDataSource)
	{
		this.dbSpaceValidator = dbSpaceValidator;
		this.namesMapFactory = namesMapFactory;
		this.sourceProcessorFactory = sourceProcessorFactory;
		this.sqlDataSource = sqlDataSource;
	}

	/**
	 * Fails fast with a MigrationBuilderException listing every invalid table before any name
	 * mapping or SQL work starts. Schema, index, rename, clustered-index and delete phases depend
	 * only on the space and the NamesMap. Only preconditions, controls and transfers need the
	 * connection. The data modification phase is always empty here.
	 */
	@Override
	public WithUsedDbTables<MigrationModel> convertToMigrationModel(
		IDbSpace dbSpace)
	{
		Preconditions.checkNotNull(dbSpace, "dbSpace must not be null");

		List<IDbSpaceValidator.TableValidationResult> invalidDbTables = dbSpaceValidator.validate(dbSpace);
		if (!invalidDbTables.isEmpty())
		{
			// The message puts one tab-indented line per invalid table, and each table's own
			// validation messages are joined inside it.
			throw new MigrationBuilderException(IMessagesList.Messages.db_space_is_invalid(
				Joiner.on("\n").join(
					StreamSupport.stream(invalidDbTables)
						.map(result -> "\t" + IMessagesList.Messages.db_table_is_invalid(
							result.getDbTable(),
							Joiner.on("\t\t\n").join(result.getValidationMessages())))
						.iterator())));
		}

		NamesMap namesMap = namesMapFactory.createNamesMap(dbSpace);

		// Controls are split into two groups. A control goes to the true key, and becomes a
		// precondition run before schema creation, only when it is critical and the
		// OnlySourceDetector aggregator accepts its source. Every other control goes to the false
		// key and runs after index creation.
		SqlSourceAggregator<Boolean> onlySource = new SqlSourceAggregator<>(new OnlySourceDetector());
		Map<Boolean, List<IDbControl>> controlAndPreconditions = StreamSupport.stream(dbSpace.getControls()).collect(
			Collectors.partitioningBy(control ->
				control.isCritical() && onlySource.visit(control.getControlSource())));

		WithUsedDbTables<Set<Control.ControlItem>> preconditions;
		WithUsedDbTables<Set<Control.ControlItem>> controls;
		WithUsedDbTables<List<DataTransfer.TableTransfer>> transferredData;
		// The connection is closed as soon as this block ends, so every source optimization that
		// needs it must happen inside; the later phases below work on names only.
		try (ISqlConnection sqlConnection = sqlDataSource.getSqlConnection())
		{
			ISourceProcessor sourceProcessor = sourceProcessorFactory.create(sqlConnection);

			preconditions =
				controls(controlAndPreconditions.get(true), namesMap, sourceProcessor);
			controls =
				controls(controlAndPreconditions.get(false), namesMap, sourceProcessor);
			transferredData = transfers(dbSpace, namesMap, sourceProcessor);
		}

		WithUsedDbTables<Set<SchemaCreation.NewTable>> newTables = newTables(dbSpace, namesMap);
		WithUsedDbTables<Set<SchemaCreation.ChangedTable>> newColumns = changedTables(dbSpace, namesMap);
		WithUsedDbTables<Set<NewIndex>> newIndexes = newIndexes(dbSpace, namesMap);
		WithUsedDbTables<List<Commit.RenameOperation>> renameOperations = renamesOnCommit(dbSpace, namesMap);
		WithUsedDbTables<List<Commit.ClusteredIndexChanges>> clusteredIndexesChanges =
			clusteredIndexesChanges(dbSpace, namesMap);
		WithUsedDbTables<List<Clear.DeletedObject>> deletedObjects = objectsToDelete(dbSpace, namesMap);

		// The used-table set is the union over all phases plus each table's groups, which widens
		// it beyond the tables a phase touched directly.
		Set<IDbTable> allUsedTables = unionTablesWithGroups(
			dbSpace,
			preconditions,
			newTables,
			newColumns,
			transferredData,
			newIndexes,
			controls,
			renameOperations,
			clusteredIndexesChanges,
			deletedObjects
		);

		// Only tables that still exist after migration get a compatibility view; tables dropped by
		// the migration are left out.
		Set<IDbTable> tablesNeedView = StreamSupport.stream(allUsedTables)
			.filter(IDbObject::presentInTarget)
			.collect(Collectors.toSet());

		// Argument order fixes the phase order of the model: preconditions, schema creation with
		// views, data transfer, index creation, controls, an empty data modification, commit
		// renames and clustered index changes, then clear.
		return new WithUsedDbTables<>(
			allUsedTables,
			MigrationModel.migrationModel(
				control(preconditions.getResult()),
				schemaCreation(
					newTables.getResult(),
					newColumns.getResult(),
					views(tablesNeedView, namesMap, dbSpace)
				),
				dataTransfer(transferredData.getResult()),
				indexCreation(newIndexes.getResult()),
				control(controls.getResult()),
				dataModification(),
				commit(
					renameOperations.getResult(),
					clusteredIndexesChanges.getResult()
				),
				clear(deletedObjects.getResult())
			)
		);
	}

	/**
	 * For each used table, adds the table itself and, for every DbPosition where the table is
	 * present, that position's group from the space. Duplicates collapse in the hash set, so a
	 * table reached from several phases appears once.
	 */
	private Set<IDbTable> unionTablesWithGroups(IDbSpace dbSpace, WithUsedDbTables<?> ... tableSets)
	{
		Set<IDbTable> result = Sets.newHashSet();

		for (WithUsedDbTables<?> tableSet : tableSets)
		{
			for (IDbTable table : tableSet.getUsedTables())
			{
				result.add(table);
				for (DbPosition position : DbPosition.values())
				{
					if (table.presentIn(position))
					{
						result.addAll(dbSpace.getTableGroup(position, table));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Tables absent from the source are created whole with all their columns under pre-commit
	 * names. The first clustered index present in the target found by findAny is embedded as the
	 * table's clustered index, or null when there is none. newIndexes skips clustered indexes of
	 * such tables so they are not created twice.
	 */
	private WithUsedDbTables<Set<SchemaCreation.NewTable>> newTables(IDbSpace dbSpace, final NamesMap namesMap)
	{
		return StreamSupport.stream(dbSpace.getTables())
			.filter(table -> !table.presentInSource())
			.collect(WithUsedDbTables.toWithUsedDbTables(Sets::newHashSet, table -> newTable(
				namesMap.beforeCommit(table),
				StreamSupport.stream(table.getColumns())
					.map(column -> createColumn(column, namesMap))
					.collect(Collectors.toList()),
				StreamSupport.stream(table.getIndexes())
					.filter(IDbObject::presentInTarget)
					.filter(index -> index.onTarget().isClustered())
					.findAny()
					.map(index -> clusteredIndex(
						namesMap.beforeCommit(index),
						index.onTarget().isUnique(),
						ImmutableList.copyOf(StreamSupport.stream(index.onTarget().getColumns())
							.map(namesMap::beforeCommit)
							.iterator()
						)))
					.orElse(null)
			)));
	}

	/**
	 * Covers tables that already exist in the source and gain at least one column. Only the
	 * columns absent from the source are listed, so a table whose columns all exist yields no
	 * entry.
	 */
	private WithUsedDbTables<Set<SchemaCreation.ChangedTable>> changedTables(IDbSpace dbSpace,
		final NamesMap namesMap)
	{
		return StreamSupport.stream(dbSpace.getTables())
			.filter(table -> table.presentInSource()
				&& StreamSupport.stream(table.getColumns()).anyMatch(column -> !column.presentInSource()))
			.collect(WithUsedDbTables.toWithUsedDbTables(Sets::newHashSet, table -> changedTable(
				namesMap.beforeCommit(table),
				StreamSupport.stream(table.getColumns())
					.filter(column -> !column.presentInSource())
					.map(column -> createColumn(column, namesMap))
					.collect(Collectors.toList())
			)));
	}

	/**
	 * Builds one view per table. The view is named after the table's target name plus a generation
	 * suffix and selects, from the table under its pre-commit name, each target column under its
	 * pre-commit name, aliased to its after-commit name. Columns absent from the target are left
	 * out of both the column list and the select.
	 */
	private Set<CreateViewOperator> views(Set<IDbTable> tables, final NamesMap namesMap, final IDbSpace dbSpace)
	{
		return StreamSupport.stream(tables)
			.map(dbTable -> {
				TableReference old = SqlOperators.table(namesMap.beforeCommit(dbTable));
				return SqlOperators.createView(
					dbTable.onTarget().getName() + makeNewGenerationSuffix(dbTable),
					StreamSupport.stream(dbTable.getColumns())
						.filter(IDbObject::presentInTarget)
						.map(namesMap::afterCommit)
						.collect(Collectors.toList()),
					SqlOperators.select(
						StreamSupport.stream(dbTable.getColumns())
							.filter(IDbObject::presentInTarget)
							.map(column -> SqlOperators.assign(
								namesMap.afterCommit(column),
								SqlExpressions.column(old, namesMap.beforeCommit(column))
							))
							.collect(Collectors.toList()),
						SqlOperators.from(old)
					));
			})
			.collect(Collectors.toSet());
	}

	/**
	 * Suffix for the view name: "Z" when the target table is local, "NG" otherwise; a non-local
	 * table named T gets the view TNG.
	 */
	private String makeNewGenerationSuffix(IDbTable dbTable)
	{
		return dbTable.onTarget().isLocal()
			? "Z"
			: "NG";
	}

	/**
	 * The column takes its pre-commit name and the target definition, because new columns are
	 * added before the commit renames run.
	 */
	private Column createColumn(IDbColumn column, NamesMap namesMap)
	{
		return SqlOperators.column(namesMap.beforeCommit(column), column.onTarget().getColumnDefinition());
	}

	/**
	 * Several transfers may target the same table, so they are kept in a list multimap keyed by
	 * target. Every transfer becomes a graph root whose children are the transfers feeding its
	 * dependencies, and the topological sort orders them. Only target tables are reported as used
	 * here.
	 */
	private WithUsedDbTables<List<DataTransfer.TableTransfer>> transfers(IDbSpace dbSpace, NamesMap namesMap,
		ISourceProcessor sourceProcessor)
	{
		ListMultimap<IDbTable, TableTransferWithDependencies> transferMap = ArrayListMultimap.create();
		for (IDbTransfer dbTransfer : dbSpace.getTransfers())
		{
			transferMap.put(dbTransfer.getTargetTable(), toTableTransfer(dbTransfer, namesMap, sourceProcessor));
		}
		List<GraphNode<DataTransfer.TableTransfer>> graph = StreamSupport.stream(transferMap.values())
			.map(tt -> createGraph(tt, transferMap))
			.collect(Collectors.toList());

		return new WithUsedDbTables<>(transferMap.keySet(), Algorithms.topologicalSort(graph));
	}

	/**
	 * Builds a node for one transfer. For each table it depends on, the children are nodes for
	 * every transfer that writes that table, built recursively. A dependency no transfer writes
	 * adds no child.
	 */
	private GraphNode<DataTransfer.TableTransfer> createGraph(TableTransferWithDependencies tableTransferWithDependencies,
		ListMultimap<IDbTable, TableTransferWithDependencies> transferMap)
	{
		return graphNode(
			tableTransferWithDependencies.getTableTransfer(),
			StreamSupport.stream(tableTransferWithDependencies.getDependencies())
				.flatMap(dependency -> StreamSupport.stream(transferMap.get(dependency)))
				.map(tt -> createGraph(tt, transferMap)));
	}

	/**
	 * Picks one of three transfer shapes: an in-database select, an intra-table update, or a
	 * transfer processed on the server. In each shape the identifiers are resolved through
	 * TerminateSqlVisitor, which also collects the tables the transfer reads. Those tables, minus
	 * the target, become the transfer's dependencies.
	 */
	private TableTransferWithDependencies toTableTransfer(IDbTransfer dbTransfer, NamesMap namesMap,
		ISourceProcessor sourceProcessor)
	{
		SqlIdentifier targetTableName = namesMap.beforeCommit(dbTransfer.getTargetTable());

		TerminateSqlVisitor terminateSqlVisitor = new TerminateSqlVisitor(namesMap);
		// The source visitor wraps the same SQL visitor, so tables met while cloning a server-side
		// source land in the same used-table set.
		CloneSqlSourceVisitor terminateSourceVisitor = new CloneSqlSourceVisitor(terminateSqlVisitor);

		DataTransfer.TableTransfer tableTransfer;

		// Pure SQL is possible only when the row source is SQL, any filter has a SQL form, and
		// every column has a SQL expression; failing any of these falls back to server processing.
		if (dbTransfer.hasSqlRowSource()
			&& (!dbTransfer.isFiltered() || dbTransfer.hasFilterSqlExpression())
			&& StreamSupport.stream(dbTransfer.getColumns()).allMatch(dbTransfer::hasSqlExpression))
		{
			TableSource tableSource = terminateSqlVisitor.visit(dbTransfer.getSqlRowSource());
			List<ColumnTransfer<SqlExpression>> columns =
				StreamSupport.stream(dbTransfer.getColumns())
					.map(column -> columnTransfer(
						namesMap.beforeCommit(column),
						column.onTarget().getColumnDefinition().getSqlType(),
						terminateSqlVisitor.visit(dbTransfer.getColumnExpression(column))
					))
					.collect(Collectors.toList());

			// An intra-table transfer updates the target in place. It must carry no filter, and
			// its update reference must resolve to the target's pre-commit name, otherwise the
			// build fails.
			if (dbTransfer.isIntraTable())
			{
				if (dbTransfer.getFilter() != null)
				{
					throw new MigrationBuilderException(
						IMessagesList.Messages.intra_table_transfer_must_not_be_filtered(targetTableName));
				}

				TableReference updateTableReference =
					(TableReference) terminateSqlVisitor.visit(dbTransfer.getUpdateTableReference());
				if (!updateTableReference.getTableName().equals(targetTableName))
				{
					throw new MigrationBuilderException(
						IMessagesList.Messages.update_table_reference_and_target_table_must_have_the_same_name(
							targetTableName));
				}
				tableTransfer = intraTableTransfer(updateTableReference, tableSource, columns);
			}
			else
			{
				// The insert selects each column expression aliased to its target column from the
				// row source, with the filter as WHERE when it exists and a null condition
				// otherwise.
				tableTransfer = inDatabaseTransfer(
					targetTableName,
					SqlOperators.select(
						StreamSupport.stream(columns)
							.map(ct -> SqlOperators.assign(ct.getTargetColumnName(), ct.getTransfer()))
							.collect(Collectors.toList()),
						SqlOperators.from(tableSource),
						SqlOperators.where(
							dbTransfer.hasFilterSqlExpression()
								? terminateSqlVisitor.visit(dbTransfer.getFilterExpression())
								: null
						)
					),
					StreamSupport.stream(columns)
						.map(column -> column.getTargetColumnName())
						.collect(Collectors.toList())
				);
			}
		}
		else
		{
			// Server processing cannot update a table in place, so intra-table transfers that are
			// not pure SQL are rejected here.
			if (dbTransfer.isIntraTable())
			{
				throw new MigrationBuilderException(
					IMessagesList.Messages.intra_table_transfer_with_server_processing_is_not_supported(
						targetTableName));
			}

			Source rowSource = dbTransfer.getRowSource();
			// The filter is applied to the raw row source first, so it sees source columns before
			// the projection renames them.
			if (dbTransfer.getFilter() != null)
			{
				rowSource = filteredSource(rowSource, dbTransfer.getFilter());
			}
			ImmutableList.Builder<SourceIdentifier> columnNames = ImmutableList.builder();
			ImmutableList.Builder<SourceExpression> columnExpressions = ImmutableList.builder();
			ImmutableList.Builder<ColumnTransfer<ColumnSourceExpression>> columnTransfers
				= ImmutableList.builder();
			// For each target column, the projection gets a column named after the target's
			// pre-commit name and computed by the column function. The column transfer reads that
			// same name from the projection; for a target column X it reads transfer_source.X.
			for (IDbColumn dbColumn : dbTransfer.getColumns())
			{
				SqlIdentifier targetColumnName = namesMap.beforeCommit(dbColumn);
				SourceIdentifier sourceColumnName = SourceIdentifier.sourceName(targetColumnName.getName());
				columnNames.add(sourceColumnName);
				columnExpressions.add(dbTransfer.getColumnFunction(dbColumn));
				columnTransfers.add(columnTransfer(
					targetColumnName,
					dbColumn.onTarget().getColumnDefinition().getSqlType(),
					SourceExpressions.column(TABLE_TRANSFER_SOURCE_NAME, sourceColumnName)));
			}
			rowSource = Sources.projectionSource(
				TABLE_TRANSFER_SOURCE_NAME,
				rowSource,
				orderedColumns(
					columnNames.build(),
					columnExpressions.build()
				)
			);

			// Identifiers are resolved before optimization, so the processor works on a source
			// that already uses physical names.
			rowSource = (Source) terminateSourceVisitor.visit(rowSource);
			rowSource = sourceProcessor.optimize(rowSource);
			tableTransfer = transferWithServerProcessing(
				targetTableName,
				rowSource,
				columnTransfers.build()
			);
		}

		// A transfer that reads its own target is allowed only as an intra-table update; any other
		// self-dependency fails the build.
		Set<IDbTable> dependencies = terminateSqlVisitor.getUsedDbTables();
		if (dependencies.contains(dbTransfer.getTargetTable()) && !dbTransfer.isIntraTable())
		{
			throw new MigrationBuilderException(
				IMessagesList.Messages.db_transfer_contains_dependencies_on_the_target_table(targetTableName));
		}

		// The target is subtracted so an intra-table transfer does not become its own dependency
		// in the transfer graph.
		return tableTransferWithDependencies(
			tableTransfer,
			Sets.<IDbTable>difference(
				dependencies,
				ImmutableSet.of(dbTransfer.getTargetTable())
			)
		);
	}

	/**
	 * Creates every index absent from the source under pre-commit names. Clustered indexes are
	 * included only for tables that already exist, because newTables embeds the clustered index of
	 * a new table.
	 */
	private WithUsedDbTables<Set<NewIndex>> newIndexes(IDbSpace dbSpace, NamesMap namesMap)
	{
		return StreamSupport.stream(dbSpace.getTables())
			.collect(WithUsedDbTables.toWithUsedDbTablesFlat(Sets::newHashSet, table ->
				StreamSupport.stream(table.getIndexes())
					.filter(index -> !index.presentInSource())
					.filter(index -> table.presentInSource() || !index.onTarget().isClustered())
					.map(index -> newIndex(
						namesMap.beforeCommit(index),
						namesMap.beforeCommit(table),
						index.onTarget().isUnique(),
						StreamSupport.stream(index.onTarget().getColumns())
							.map(namesMap::beforeCommit)
							.collect(Collectors.toList()))
					)));
	}

	/**
	 * One TerminateSqlVisitor is shared by all controls, so the reported used tables are the union
	 * over the whole group, while each control gets a fresh clone visitor. Each source is resolved
	 * and then optimized through the connection-bound processor.
	 */
	private WithUsedDbTables<Set<Control.ControlItem>> controls(Collection<IDbControl> controls, NamesMap namesMap,
		ISourceProcessor sourceProcessor)
	{
		TerminateSqlVisitor terminateSqlVisitor = new TerminateSqlVisitor(namesMap);
		Set<Control.ControlItem> controlItems =
			StreamSupport.stream(controls)
				.map(dbControl -> controlItem(
					dbControl.getControlStaticInfo(),
					dbControl.getControlColumns(),
					sourceProcessor.optimize(
						(Source) new CloneSqlSourceVisitor(terminateSqlVisitor).visit(dbControl.getControlSource())),
					dbControl.getResultMapping()))
				.collect(Collectors.toSet());

		return new WithUsedDbTables<>(terminateSqlVisitor.getUsedDbTables(), controlItems);
	}

	/**
	 * Builds commit renames in three blocks: tables, then columns, then indexes. Table renames
	 * come first, so column and index renames name their parent table by its after-commit name.
	 * Column renames are grouped and sorted per table, while index renames from all tables are
	 * sorted together.
	 */
	private WithUsedDbTables<List<Commit.RenameOperation>> renamesOnCommit(IDbSpace dbSpace,
		final NamesMap namesMap)
	{
		WithUsedDbTables<List<Commit.RenameOperation>> tableRenames =
			StreamSupport.stream(dbSpace.getTables())
				.filter(namesMap::renameNeeded)
				.collect(WithUsedDbTables.toWithUsedDbTables(Lists::newArrayList,
					table -> renameTable(namesMap.beforeCommit(table), namesMap.afterCommit(table))));

		// Each table with at least one column rename contributes its own list, so names are
		// resolved within one table at a time.
		WithUsedDbTables<List<List<Commit.RenameOperation>>> columnRenames =
			StreamSupport.stream(dbSpace.getTables())
				.filter(table -> StreamSupport.stream(table.getColumns())
					.anyMatch(namesMap::renameNeeded))
				.collect(WithUsedDbTables.toWithUsedDbTables(Lists::newArrayList, table ->
					StreamSupport.stream(table.getColumns())
						.filter(namesMap::renameNeeded)
						.map(column -> renameColumn(
							namesMap.afterCommit(table),
							namesMap.beforeCommit(column),
							namesMap.afterCommit(column))
						)
						.collect(Collectors.toList())));

		WithUsedDbTables<List<Commit.RenameOperation>> indexRenames =
			StreamSupport.stream(dbSpace.getTables())
				.collect(WithUsedDbTables.toWithUsedDbTablesFlat(Lists::newArrayList, table ->
					StreamSupport.stream(table.getIndexes())
						.filter(namesMap::renameNeeded)
						.map(index -> renameIndex(
							namesMap.afterCommit(table),
							namesMap.beforeCommit(index),
							namesMap.afterCommit(index))
						)));
			// The used tables are the union of the three blocks, and the renames keep block order:
			// sorted table renames, then each table's sorted column renames, then sorted index
			// renames.
			return new WithUsedDbTables<>(
				ImmutableSet.<IDbTable>builder()
					.addAll(tableRenames.getUsedTables())
					.addAll(columnRenames.getUsedTables())
					.addAll(indexRenames.getUsedTables())
					.build(),
				ImmutableList.<Commit.RenameOperation>builder()
					.addAll(sortRenamesForCommit(tableRenames.getResult()))
					.addAll(
						StreamSupport.stream(columnRenames.getResult())
							.map(this::sortRenamesForCommit)
							.flatMap(list -> StreamSupport.stream(list))
							.collect(Collectors.toList()))
					.addAll(sortRenamesForCommit(indexRenames.getResult()))
					.build()
			);
		}

	/**
	 * Orders renames so that no rename takes a name that another rename has not yet freed. Renames
	 * are indexed by old name, a graph is filled from each rename not yet visited, and the graph
	 * is sorted topologically.
	 */
	private List<Commit.RenameOperation> sortRenamesForCommit(Collection<Commit.RenameOperation> renames)
	{
		ImmutableListMultimap<SqlIdentifier, Commit.RenameOperation> index =
			Multimaps.index(renames,
				rename -> rename.getOldName());
		GraphBuilder<Commit.RenameOperation> graph = GraphNode.builder();
		Set<Commit.RenameOperation> processedOperations = Sets.newHashSet();

		for (Commit.RenameOperation ro : renames)
		{
			if (!processedOperations.contains(ro))
			{
				// Each walk starts with an empty in-process map, so a cycle is detected only along
				// the chain that walk follows.
				processedOperations.addAll(
					fillRenameGraph(null, ro, index, graph, ImmutableMap.of())
				);
			}
		}

		return Algorithms.topologicalSort(graph.build());
	}

	/**
	 * Depth-first walk that links ro to each rename whose old name equals ro's new name, that is,
	 * each rename that must free the name ro needs. The inProcess map holds the renames on the
	 * current chain, keyed by their old names. The method returns the renames it handled so the
	 * caller can skip them.
	 */
	private Set<Commit.RenameOperation> fillRenameGraph(
		@Nullable Commit.RenameOperation fromRo,
		Commit.RenameOperation ro,
		Multimap<SqlIdentifier, Commit.RenameOperation> fromIndex,
		GraphBuilder<Commit.RenameOperation> graph,
		Map<SqlIdentifier, Commit.RenameOperation> inProcess)
	{
		// A hit means ro's new name is still held by a rename earlier on this chain. For A to B
		// then B to A, the walk reaches B to A with A in progress, and B to A is replaced by B to
		// temp and temp to A.
		Commit.RenameOperation inProcessRename = inProcess.get(ro.getNewName());
		if (inProcessRename != null)
		{
			// Rename cycle: split the rename into two steps through a temporary name
			SqlIdentifier tempName = SqlIdentifier.name(TEMP_NAME_PREFIX + UuidUtil.createRandomUUID().toString().replace("-", ""));
			final Commit.RenameOperation tempRename = Commit.RenameOperation.rename(
				ro.getDbObjectType(), ro.getParentName(), ro.getOldName(), tempName
			);
			final Commit.RenameOperation finalRename = Commit.RenameOperation.rename(
				ro.getDbObjectType(), ro.getParentName(), tempName, ro.getNewName()
			);

			graph.addVertex(tempRename);
			graph.addVertex(finalRename);
			// fromRo is never null here, because a cycle needs a non-empty inProcess map, which
			// exists only in recursive calls. The edges tie the temporary step to the rename that
			// reached it, and the final step to both the temporary step and the in-process rename.
			graph.addRelation(fromRo, tempRename);
			graph.addRelation(finalRename, tempRename);
			graph.addRelation(finalRename, inProcessRename);

			// The original cyclic rename is reported as processed but never added as a vertex; the
			// two split renames replace it in the graph.
			return Sets.newHashSet(ro);
		}
		else
		{
			Set<Commit.RenameOperation> processedOperation = Sets.newHashSet(ro);

			graph.addVertex(ro);
			if (fromRo != null)
			{
				graph.addRelation(fromRo, ro);
			}

			// Each recursion adds ro to a fresh copy of the in-process map, keyed by its old name,
			// so sibling branches do not see each other's chains.
			for (Commit.RenameOperation fromRename : fromIndex.get(ro.getNewName()))
			{
				if (!processedOperation.contains(fromRename))
				{
					processedOperation.addAll(
						fillRenameGraph(
							ro,
							fromRename,
							fromIndex,
							graph,
							ImmutableMap.<SqlIdentifier, Commit.RenameOperation>builder().putAll(inProcess).put(ro.getOldName(), ro).build()
						)
					);
				}
			}

			return processedOperation;
		}
	}

	/**
	 * Covers tables present in both source and target. A clustered index in the target produces a
	 * change when it is new or differs from its source definition by more than names. The change
	 * pairs the source table's clustered index, or null when there is none, with the target
	 * definition under after-commit names.
	 */
	private WithUsedDbTables<List<Commit.ClusteredIndexChanges>> clusteredIndexesChanges(IDbSpace dbSpace,
		NamesMap namesMap)
	{
		return StreamSupport.stream(dbSpace.getTables())
			.filter(IDbObject::presentInSource)
			.filter(IDbObject::presentInTarget)
			.collect(WithUsedDbTables.toWithUsedDbTablesFlat(Lists::newArrayList, table ->
				StreamSupport.stream(table.getIndexes())
					.filter(IDbObject::presentInTarget)
					.filter(index -> index.onTarget().isClustered())
					.filter(index -> !index.presentInSource()
						|| !index.onSource().equalsExceptNames(index.onTarget()))
					.map(index -> clusteredIndexChanges(
						getSourceClusteredIndex(table, namesMap),
						newIndex(
							namesMap.afterCommit(index),
							namesMap.afterCommit(table),
							index.onTarget().isUnique(),
							StreamSupport.stream(index.onTarget().getColumns())
								.map(namesMap::afterCommit)
								.collect(Collectors.toList()))
					))));
	}

	/**
	 * Describes the table's current clustered index under pre-commit names, taking the first one
	 * findAny returns; it yields null when the source table has no clustered index.
	 */
	private NewIndex getSourceClusteredIndex(final IDbTable dbTable, final NamesMap namesMap)
	{
		return StreamSupport.stream(dbTable.getIndexes())
			.filter(IDbObject::presentInSource)
			.filter(index -> index.onSource().isClustered())
			.findAny()
			.map(index -> newIndex(
				namesMap.beforeCommit(index),
				namesMap.beforeCommit(dbTable),
				index.onSource().isUnique(),
				StreamSupport.stream(index.onSource().getColumns())
					.map(namesMap::beforeCommit)
					.collect(Collectors.toList())
			))
			.orElse(null);
	}

	/**
	 * A table that survives, present in the target and not temporary, keeps its identity, and only
	 * its indexes and columns that are absent from the target or temporary are deleted. Any other
	 * table is deleted whole. All names are after-commit names, because clear runs after the
	 * commit renames.
	 */
	private WithUsedDbTables<List<Clear.DeletedObject>> objectsToDelete(IDbSpace dbSpace, final NamesMap namesMap)
	{
		return StreamSupport.stream(dbSpace.getTables())
			.collect(WithUsedDbTables.toWithUsedDbTablesFlat(Lists::newArrayList, table ->
				table.presentInTarget() && !table.isTemporary()
				? concat(
					StreamSupport.stream(table.getIndexes())
						.filter(index -> !index.presentInTarget() || index.isTemporary())
						.map(index -> deletedIndex(
							namesMap.afterCommit(table),
							namesMap.afterCommit(index))
						),
					StreamSupport.stream(table.getColumns())
						.filter(column -> !column.presentInTarget() || column.isTemporary())
						.map(column -> deletedColumn(
							namesMap.afterCommit(table),
							namesMap.afterCommit(column))
						)
				)
				: of(deletedTable(namesMap.afterCommit(table)))
			));
	}
}
