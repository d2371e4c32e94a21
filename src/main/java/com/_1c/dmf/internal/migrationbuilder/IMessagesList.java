/*
 * Holds localizable message strings for this package, reached through the Messages constant that
 * LocalizableFactory builds from this interface.
 */
package com._1c.dmf.internal.migrationbuilder;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Collection contains null")
    String collection_contains_null();
}
