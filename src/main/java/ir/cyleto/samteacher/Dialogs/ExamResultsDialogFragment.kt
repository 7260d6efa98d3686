package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.exResults

/**
 * Package-level list of exam results, shared by everything that imports it.
 */
var exResultList =ArrayList<exResults>()
