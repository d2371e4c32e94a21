/*
 * Pairs a converted table transfer with the tables it reads, so that the transfers filling those
 * tables can be ordered before it.
 */
package com._1c.dmf.internal.migrationbuilder.dbspaceconvertor;

import com._1c.dmf.internal.migrationbuilder.dbspace.IDbTable;
import com._1c.dmf.model.migration.DataTransfer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Трансфер таблицы и таблицы, от которых он зависит.
 */
public class TableTransferWithDependencies {

  /**
   * The dependencies are copied, so a live view such as Sets.difference is fixed at this point.
   */
  public static TableTransferWithDependencies tableTransferWithDependencies(
      DataTransfer.TableTransfer tableTransfer, Set<IDbTable> dependencies) {
    return new TableTransferWithDependencies(tableTransfer, dependencies);
  }

  private final DataTransfer.TableTransfer tableTransfer;

  private final ImmutableSet<IDbTable> dependencies;

  private TableTransferWithDependencies(DataTransfer.TableTransfer tableTransfer, Set<IDbTable> dependencies) {
    Preconditions.checkNotNull(tableTransfer, "tableTransfer must not be null");
    Preconditions.checkNotNull(dependencies, "dependencies must not be null");
    this.tableTransfer = tableTransfer;
    this.dependencies = ImmutableSet.copyOf(dependencies);
  }

  public DataTransfer.TableTransfer getTableTransfer() {
    return tableTransfer;
  }

  public Set<IDbTable> getDependencies() {
    return dependencies;
  }
}
