// Stand-in for Minecraft 1.21.11's class_5602 (client/render/entity/model/EntityModelLayers): plain, called members only.
package net.minecraft;

/** The entity model layers the project names; each is an id plus the layer name "main". */
public class class_5602 {
    public static final class_5601 field_27549 = layer("field_27549"); // ?
    public static final class_5601 field_27550 = layer("field_27550"); // ?
    public static final class_5601 field_27559 = layer("field_27559"); // ?
    public static final class_5601 field_27560 = layer("field_27560"); // ?
    public static final class_5601 field_27562 = layer("field_27562"); // ?
    public static final class_5601 field_27563 = layer("field_27563"); // ?
    public static final class_5601 field_27566 = layer("field_27566"); // ?
    public static final class_5601 field_27573 = layer("field_27573"); // ?
    public static final class_5601 field_27577 = layer("field_27577"); // ?
    public static final class_5601 field_27581 = layer("field_27581"); // ?
    public static final class_5601 field_27587 = layer("field_27587"); // ?
    public static final class_5601 field_27589 = layer("field_27589"); // ?
    public static final class_5601 field_27590 = layer("field_27590"); // ?
    public static final class_5601 field_27596 = layer("field_27596"); // ?
    public static final class_5601 field_27598 = layer("field_27598"); // ?
    public static final class_5601 field_27604 = layer("field_27604"); // ?
    public static final class_5601 field_27608 = layer("field_27608"); // ?
    public static final class_5601 field_27613 = layer("field_27613"); // ?
    public static final class_5601 field_27614 = layer("field_27614"); // ?
    public static final class_5601 field_27616 = layer("field_27616"); // ?
    public static final class_5601 field_27619 = layer("field_27619"); // ?
    public static final class_5601 field_27620 = layer("field_27620"); // ?
    public static final class_5601 field_27621 = layer("field_27621"); // ?
    public static final class_5601 field_27636 = layer("field_27636"); // ?
    public static final class_5601 field_27637 = layer("field_27637"); // ?
    public static final class_5601 field_27638 = layer("field_27638"); // ?
    public static final class_5601 field_27654 = layer("field_27654"); // ?
    public static final class_5601 field_27655 = layer("field_27655"); // SLIME_OUTER
    public static final class_5601 field_27656 = layer("field_27656"); // ?
    public static final class_5601 field_27658 = layer("field_27658"); // ?
    public static final class_5601 field_27671 = layer("field_27671"); // ?
    public static final class_5601 field_27673 = layer("field_27673"); // ?
    public static final class_5601 field_27674 = layer("field_27674"); // ?
    public static final class_5601 field_27682 = layer("field_27682"); // ?
    public static final class_5601 field_27684 = layer("field_27684"); // ?
    public static final class_5601 field_27685 = layer("field_27685"); // ?
    public static final class_5601 field_27686 = layer("field_27686"); // ?
    public static final class_5601 field_27687 = layer("field_27687"); // CAT_COLLAR
    public static final class_5601 field_27691 = layer("field_27691"); // ?
    public static final class_5601 field_27692 = layer("field_27692"); // ?
    public static final class_5601 field_27699 = layer("field_27699"); // ?
    public static final class_5601 field_27700 = layer("field_27700"); // CREEPER_ARMOR
    public static final class_5601 field_28383 = layer("field_28383"); // ?
    public static final class_5601 field_28456 = layer("field_28456"); // ?
    public static final class_5601 field_32581 = layer("field_32581"); // ?
    public static final class_5601 field_37935 = layer("field_37935"); // ?
    public static final class_5601 field_38328 = layer("field_38328"); // ?
    public static final class_5601 field_38455 = layer("field_38455"); // ?
    public static final class_5601 field_47443 = layer("field_47443"); // ?
    public static final class_5601 field_47876 = layer("field_47876"); // ?
    public static final class_5601 field_52153 = layer("field_52153"); // ?
    public static final class_5601 field_52957 = layer("field_52957"); // ?
    public static final class_5601 field_52959 = layer("field_52959"); // ?
    public static final class_5601 field_52960 = layer("field_52960"); // ?
    public static final class_5601 field_52964 = layer("field_52964"); // ?
    public static final class_5601 field_52969 = layer("field_52969"); // ?
    public static final class_5601 field_52981 = layer("field_52981"); // ?
    public static final class_5601 field_52982 = layer("field_52982"); // ?
    public static final class_5601 field_52983 = layer("field_52983"); // ?
    public static final class_5601 field_52984 = layer("field_52984"); // LLAMA_BABY_DECOR
    public static final class_5601 field_52987 = layer("field_52987"); // ?
    public static final class_5601 field_52995 = layer("field_52995"); // ?
    public static final class_5601 field_52996 = layer("field_52996"); // SHEEP_BABY_WOOL
    public static final class_5601 field_52998 = layer("field_52998"); // ?
    public static final class_5601 field_52999 = layer("field_52999"); // ?
    public static final class_5601 field_53004 = layer("field_53004"); // ?
    public static final class_5601 field_53007 = layer("field_53007"); // ?
    public static final class_5601 field_53019 = layer("field_53019"); // ?
    public static final class_5601 field_53835 = layer("field_53835"); // ?
    public static final class_5601 field_55119 = layer("field_55119"); // ?
    public static final class_5601 field_56495 = layer("field_56495"); // ?
    public static final class_5601 field_56497 = layer("field_56497"); // ?
    public static final class_5601 field_59956 = layer("field_59956"); // ?
    public static final class_5601 field_59958 = layer("field_59958"); // ?
    public static final class_5601 field_61688 = layer("field_61688");
    public static final class_5601 field_61704 = layer("field_61704");
    public static final class_5601 field_61705 = layer("field_61705");
    public static final class_5601 field_61707 = layer("field_61707");

    /**
     * Each layer id here is the field's own name under the game's namespace, and the layer name is
     * always "main". The game instead names each layer after its model and gives some layers other
     * names, such as an outer or armor layer, so these ids and their toString output will not
     * match the game's.
     */
    private static class_5601 layer(String name) { return new class_5601(class_2960.method_60656(name), "main"); }
}
