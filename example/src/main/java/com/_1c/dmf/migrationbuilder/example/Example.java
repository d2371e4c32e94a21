/*
 * Describes one migration between two V2 models as data: entities and attributes on each side, the
 * index layout of each side, and the migrations and control between them. setup collects all of
 * this through chained calls on a Setup, and main builds the result for H2 and prints it.
 */
package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.migrationbuilder.IMigrationBuilder.ExtendedMigrationModel;
import com._1c.dmf.migrationbuilder.example.Expression.Attr;
import com._1c.dmf.migrationbuilder.example.Expression.Const;
import com._1c.dmf.migrationbuilder.example.RowSource.EntityRows;

import java.util.Map;

/**
 * Starts the migration builder as the platform would, for one migration on H2, and prints the
 * migration model: a new entity filled from a filtered source table, an unchanged entity, a new
 * attribute filled with a constant, a removed entity, a new index and a control.
 */
public final class Example {

    private Example() {
    }

    public static Setup setup() {
        Entity customer = new Entity("CUSTOMER");
        Entity product = new Entity("PRODUCT");
        Entity note = new Entity("NOTE");
        Entity activeCustomer = new Entity("ACTIVE_CUSTOMER");
        Attribute name = Attribute.string("NAME", 50);
        Attribute active = Attribute.bool("ACTIVE");
        Attribute title = Attribute.string("TITLE", 100);
        Attribute status = Attribute.string("STATUS", 1);

        // Both sides use V2, so STRING attributes map to CHARACTER VARYING columns of their
        // declared length, such as 50 for NAME.
        Setup setup = new Setup(CompatibilityMode.V2, CompatibilityMode.V2);
        // NOTE exists only in the source, so it is the removed entity; ACTIVE_CUSTOMER exists only
        // in the target, and CUSTOMER gains STATUS there.
        setup.source.add(customer, name, active).add(product, title).add(note, Attribute.string("TEXT", 200));
        // Index columns are named by attribute names, with ID standing for the ID service column;
        // NOTE declares no index.
        setup.sourceMapping.index(customer, "CUSTOMER_ID", true, false, "ID")
                .index(product, "PRODUCT_ID", true, false, "ID");
        setup.target.add(customer, name, active, status).add(product, title).add(activeCustomer, name);
        // CUSTOMER_NAME is new on the target side, and ACTIVE_CUSTOMER_ID is declared unique and
        // clustered.
        setup.targetMapping.index(customer, "CUSTOMER_ID", true, false, "ID")
                .index(customer, "CUSTOMER_NAME", false, false, "NAME")
                .index(product, "PRODUCT_ID", true, false, "ID")
                .index(activeCustomer, "ACTIVE_CUSTOMER_ID", true, true, "ID");
        // CUSTOMER's new STATUS is filled with the constant "A", a one-character string matching
        // STATUS's length 1; ACTIVE_CUSTOMER takes NAME from the customers whose ACTIVE equals
        // true.
        return setup
                .migrate(customer, new EntityRows(customer),
                        Map.of(name, new Attr(name), active, new Attr(active), status, new Const("A")))
                .copy(product)
                .migrate(activeCustomer, new EntityRows(customer), Map.of(name, new Attr(name)),
                        new Filter(new Attr(active), new Const(true)))
                .control(new EntityRows(customer), true, "CUSTOMER_NAME", "Every customer has a name");
    }

    public static void main(String[] args) {
        ExtendedMigrationModel<Entity> result = setup().build(DatabaseType.H2);
        System.out.println(result.getMigrationModel());
        System.out.println("Entities in the migration model: " + result.getEntitiesInMigrationModel());
    }
}
