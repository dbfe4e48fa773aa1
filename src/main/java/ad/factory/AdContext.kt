package ad.factory

/** What a cached ad of one type keeps; nothing yet. */
class AdContext
