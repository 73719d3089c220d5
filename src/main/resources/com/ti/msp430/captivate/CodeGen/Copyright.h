/*
 * This file was generated from the design of a capacitive-touch project.
 * Copyright of the design and of this file belongs to the design's owner.
 */
