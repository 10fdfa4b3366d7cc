/*
 * Writes entity strings to the column unchanged and reads a null column back as an empty string,
 * never null.
 */
package de.braretix.wikiservice.hibernate

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

@Converter
class EmptyStringConverter : AttributeConverter<String, String> {

    override fun convertToDatabaseColumn(attribute: String): String = attribute

    override fun convertToEntityAttribute(dbData: String?): String = dbData ?: ""

}
