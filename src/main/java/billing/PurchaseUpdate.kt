package billing

// A purchase update handed to the Dart side's handler.
class PurchaseUpdate
