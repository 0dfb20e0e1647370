// Stand-in for Mojang's authlib Property and PropertyMap: named (optionally signed) profile values.
package com.mojang.authlib.properties

import com.google.common.collect.ForwardingMultimap
import com.google.common.collect.LinkedHashMultimap
import com.google.common.collect.Multimap

class Property @JvmOverloads constructor(val name: String, val value: String, val signature: String? = null)

class PropertyMap : ForwardingMultimap<String, Property>() {
    private val properties: Multimap<String, Property> = LinkedHashMultimap.create()
    override fun delegate() = properties
}
