/*
 * Holds this package's localized error text. Messages is a proxy built by LocalizableFactory, and
 * its method returns the default string with {0} filled from the argument, here the unsupported
 * database type.
 */
package com._1c.dmf.internal.migrationbuilder.mergingconditions;

import com._1c.dmf.common.DatabaseType;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

/**
 * Константы с сообщениями об ошибках
 *
 */
@Localizable
public interface IMessagesList
{
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Migration builder does not support {0} database")
	String migration_builder_does_not_support_database(DatabaseType type);
}
