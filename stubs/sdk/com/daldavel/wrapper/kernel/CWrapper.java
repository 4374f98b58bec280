package com.daldavel.wrapper.kernel;

/**
 * Stand-in for the engine's Java kernel that CUserDefined extends; the engine itself is native and
 * not part of this project, and nothing of the kernel is called here.
 */
public class CWrapper {
}
