package app.dispatch

import org.json.JSONObject

// One product of the product list.
class l_2(@JvmField val item: JSONObject)
