/*
 * Builds an IDbControl in the db space for each model control, in the order of the controls
 * collection. One evaluation service is created per build from the db space and the mapping. For
 * each control it evaluates the row source, requesting every column id the service describes for
 * that source. It registers the control with its criticality, static info and result mapping, then
 * attaches the evaluated source and each result expression as a column.
 */
package com._1c.dmf.internal.migrationbuilder.dbspacebuilders;

import com._1c.dmf.internal.migrationbuilder.IChangesModelMapping;
import com._1c.dmf.internal.migrationbuilder.IDbSpaceBuilder;
import com._1c.dmf.internal.migrationbuilder.IEvaluationServiceFactoryInternal;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbControl;
import com._1c.dmf.internal.migrationbuilder.dbspace.IDbSpace;
import com._1c.dmf.migrationbuilder.evaluation.IMigrationEvaluationService;
import com._1c.dmf.migrationbuilder.mapping.ColumnDescription;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Построитель ограничений ({@link IDbControl}).
 * 
 * @param <Entity> тип описания сущности в модели
 * @param <Attribute> тип описания атрибута в модели
 * @param <Expression> тип выражения в модели
 * @param <RowSource> тип источника данных в модели
 * @param <ColumnIdInMapping> тип идентификатора колонки в маппинге миграции
 * @param <ChangesModelMapping> тип маппинга миграции
 */
public class DbControlsBuilder<Entity, Attribute, Expression, RowSource, ColumnIdInMapping, ChangesModelMapping extends IChangesModelMapping<Entity, Attribute, Expression, RowSource, ColumnIdInMapping>>
    implements IDbSpaceBuilder<ChangesModelMapping>
{
    /**
     * Model controls whose row sources are evaluated; read, never modified.
     */
    private final Collection<? extends Control<? extends RowSource>> controls;
    private final IEvaluationServiceFactoryInternal<Entity, Attribute, Expression, ?, RowSource, ColumnIdInMapping> evaluationServiceFactory;

    public DbControlsBuilder(Collection<? extends Control<? extends RowSource>> controls,
        IEvaluationServiceFactoryInternal<Entity, Attribute, Expression, ?, RowSource, ColumnIdInMapping> evaluationServiceFactory)
    {
        Preconditions.checkNotNull(controls, "controls must not be null"); //$NON-NLS-1$
        Preconditions.checkNotNull(evaluationServiceFactory, "evaluationServiceFactory must not be null"); //$NON-NLS-1$

        this.controls = controls;
        this.evaluationServiceFactory = evaluationServiceFactory;
    }

    @Override
    public void build(IDbSpace dbSpace, ChangesModelMapping mapping)
    {
        Preconditions.checkNotNull(dbSpace, "dbSpace must not be null"); //$NON-NLS-1$
        Preconditions.checkNotNull(mapping, "mapping must not be null"); //$NON-NLS-1$

        // Created once per build and shared by all controls, bound to this dbSpace and mapping.
        IMigrationEvaluationService<Expression, ?, RowSource, ColumnIdInMapping> evaluationService =
            this.evaluationServiceFactory.create(dbSpace, mapping);

        for (Control<? extends RowSource> control : this.controls)
        {
            RowSource controlRowSource = control.getControlRowSource();
            // Passes the control's row source, an empty list, and the ids of all columns described
            // for that source.
            IMigrationEvaluationService.EvaluationResult<SourceExpression, Source> eval =
                evaluationService.evaluateSource(controlRowSource,
                    Collections.emptyList(),
                    StreamSupport.stream(evaluationService.getSourceColumnDescriptions(controlRowSource))
                        .map(ColumnDescription::getColumnId)
                        .collect(Collectors.toList()));

            // The control is added first because the source and columns below are set on the
            // object this call returns.
            IDbControl dbControl = dbSpace.addControl(control.isCritical(), control.getControlStaticInfo(),
                eval.getResultMapping());
            dbControl.setControlSource(eval.getEvaluatedSource());
            // A result expression that is not a ColumnSourceExpression makes the cast throw
            // ClassCastException and aborts the build part-way.
            for (SourceExpression expression : eval.getExpressions())
            {
                // выражения результата рассматриваются как ссылки на колонки
                dbControl.addColumn((ColumnSourceExpression)expression);
            }
        }
    }
}
