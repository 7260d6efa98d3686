package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.Ex_Hm_Mode

/**
 * Mode shared across the process. It starts as DISCIPLINE and resets when the process restarts.
 */
var mod: Ex_Hm_Mode = Ex_Hm_Mode.DISCIPLINE;
