package app.dispatch

import org.json.JSONObject

// One product of the product list.
class Product(@JvmField val item: JSONObject)
