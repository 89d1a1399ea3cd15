@file:Suppress("UNCHECKED_CAST")

package app.renbero.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope

/**
 * Shared composable lambda instances used by Main.kt, each registered under a fixed group key.
 */
object `ComposableSingletons$MainKt` {

    /**
     * Every field here follows the same pattern: an Int group key, tracked set to false, and a
     * singleton lambda object. All seventy-eight are built together, in declaration order, the
     * first time any member of this object is read, not one at a time as each is used.
     */
    internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -506777408,
        false,
        `ComposableSingletons$MainKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    /**
     * A Function3 takes its scope as the first argument. A FrameWindowScope receiver means this
     * body only fits where window content is expected; it cannot be passed as row or column
     * content.
     */
    internal var lambda_2: Function3<FrameWindowScope, Composer, Int, Unit> = composableLambdaInstance(
        62421228,
        false,
        `ComposableSingletons$MainKt$12`.INSTANCE
    ) as Function3<FrameWindowScope, Composer, Int, Unit>
    /**
     * This is the only ApplicationScope lambda, so it is the one that can run at the application
     * level, where windows are declared, rather than inside a window.
     */
    internal var lambda_3: Function3<ApplicationScope, Composer, Int, Unit> = composableLambdaInstance(
        184746010,
        false,
        `ComposableSingletons$MainKt$23`.INSTANCE
    ) as Function3<ApplicationScope, Composer, Int, Unit>
    /**
     * RowScope lambdas fit only content slots that supply a RowScope receiver. Most fields below
     * share this shape, so they are interchangeable by type. A wrong swap compiles but shows the
     * wrong content.
     */
    internal var lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1158038587,
        false,
        `ComposableSingletons$MainKt$34`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1525381753,
        false,
        `ComposableSingletons$MainKt$45`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1628719273,
        false,
        `ComposableSingletons$MainKt$56`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1389337683,
        false,
        `ComposableSingletons$MainKt$67`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Function2<Composer, Int, Unit> is the shape of a composable with no parameters: the Composer
     * plus the Int change flags. It fits any slot taking a plain composable, with no receiver
     * scope.
     */
    internal var lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        410820797,
        false,
        `ComposableSingletons$MainKt$77`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1676891582,
        false,
        `ComposableSingletons$MainKt$78`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    /**
     * From here the suffixes restart at $2 and skip $12, $23, $34, $45, $56 and $67, which back
     * lambda_2 through lambda_7 above. lambda_1 takes $1.
     */
    internal var lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1548522288,
        false,
        `ComposableSingletons$MainKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1615291308,
        false,
        `ComposableSingletons$MainKt$3`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        882881692,
        false,
        `ComposableSingletons$MainKt$4`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1522737057,
        false,
        `ComposableSingletons$MainKt$5`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        831948000,
        false,
        `ComposableSingletons$MainKt$6`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1560128470,
        false,
        `ComposableSingletons$MainKt$7`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1371827981,
        false,
        `ComposableSingletons$MainKt$8`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1828312882,
        false,
        `ComposableSingletons$MainKt$9`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -733486449,
        false,
        `ComposableSingletons$MainKt$10`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        361339984,
        false,
        `ComposableSingletons$MainKt$11`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -80767855,
        false,
        `ComposableSingletons$MainKt$13`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1445091448,
        false,
        `ComposableSingletons$MainKt$14`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1216549036,
        false,
        `ComposableSingletons$MainKt$15`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1293215005,
        false,
        `ComposableSingletons$MainKt$16`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(
        715659677,
        false,
        `ComposableSingletons$MainKt$17`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -32263704,
        false,
        `ComposableSingletons$MainKt$18`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2053570095,
        false,
        `ComposableSingletons$MainKt$19`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1573782080,
        false,
        `ComposableSingletons$MainKt$20`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        78096298,
        false,
        `ComposableSingletons$MainKt$21`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2138552171,
        false,
        `ComposableSingletons$MainKt$22`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1057564263,
        false,
        `ComposableSingletons$MainKt$24`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1434611369,
        false,
        `ComposableSingletons$MainKt$25`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1698308394,
        false,
        `ComposableSingletons$MainKt$26`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -193838616,
        false,
        `ComposableSingletons$MainKt$27`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1768085329,
        false,
        `ComposableSingletons$MainKt$28`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        725844016,
        false,
        `ComposableSingletons$MainKt$29`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -316397297,
        false,
        `ComposableSingletons$MainKt$30`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1077604079,
        false,
        `ComposableSingletons$MainKt$31`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        516235369,
        false,
        `ComposableSingletons$MainKt$32`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -926770428,
        false,
        `ComposableSingletons$MainKt$33`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1435562122,
        false,
        `ComposableSingletons$MainKt$35`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -561175034,
        false,
        `ComposableSingletons$MainKt$36`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2014857974,
        false,
        `ComposableSingletons$MainKt$37`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -256609771,
        false,
        `ComposableSingletons$MainKt$38`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1231867739,
        false,
        `ComposableSingletons$MainKt$39`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        225939018,
        false,
        `ComposableSingletons$MainKt$40`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -264382807,
        false,
        `ComposableSingletons$MainKt$41`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_47: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2089024739,
        false,
        `ComposableSingletons$MainKt$42`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1410155079,
        false,
        `ComposableSingletons$MainKt$43`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_49: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1233889307,
        false,
        `ComposableSingletons$MainKt$44`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_50: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -910736287,
        false,
        `ComposableSingletons$MainKt$46`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_51: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1822885201,
        false,
        `ComposableSingletons$MainKt$47`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_52: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -217789904,
        false,
        `ComposableSingletons$MainKt$48`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -303984714,
        false,
        `ComposableSingletons$MainKt$49`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_54: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1674102061,
        false,
        `ComposableSingletons$MainKt$50`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1296367284,
        false,
        `ComposableSingletons$MainKt$51`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        545457261,
        false,
        `ComposableSingletons$MainKt$52`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1183664092,
        false,
        `ComposableSingletons$MainKt$53`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_58: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        62743605,
        false,
        `ComposableSingletons$MainKt$54`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -465489595,
        false,
        `ComposableSingletons$MainKt$55`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -100161026,
        false,
        `ComposableSingletons$MainKt$57`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        68033205,
        false,
        `ComposableSingletons$MainKt$58`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -619031853,
        false,
        `ComposableSingletons$MainKt$59`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1366920818,
        false,
        `ComposableSingletons$MainKt$60`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1208329917,
        false,
        `ComposableSingletons$MainKt$61`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1685938533,
        false,
        `ComposableSingletons$MainKt$62`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This and lambda_76 are the only ColumnScope lambdas. They can only be used where a slot
     * supplies a ColumnScope receiver, unlike the RowScope fields around them.
     */
    internal var lambda_66: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        965439897,
        false,
        `ComposableSingletons$MainKt$63`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal var lambda_67: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1604630914,
        false,
        `ComposableSingletons$MainKt$64`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_68: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1208043157,
        false,
        `ComposableSingletons$MainKt$65`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_69: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1802046277,
        false,
        `ComposableSingletons$MainKt$66`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $68 follows $66 because $67 backs lambda_7 further up. The gaps in the suffixes are always
     * taken by an earlier field; none is unassigned.
     */
    internal var lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -557588899,
        false,
        `ComposableSingletons$MainKt$68`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -346181690,
        false,
        `ComposableSingletons$MainKt$69`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal var lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1110732971,
        false,
        `ComposableSingletons$MainKt$70`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1731841648,
        false,
        `ComposableSingletons$MainKt$71`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        108992281,
        false,
        `ComposableSingletons$MainKt$72`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        421098488,
        false,
        `ComposableSingletons$MainKt$73`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal var lambda_76: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        920131670,
        false,
        `ComposableSingletons$MainKt$74`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal var lambda_77: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -768543824,
        false,
        `ComposableSingletons$MainKt$75`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The fields are var, so assigning a new lambda to one changes what any later read of that
     * field returns. The key and tracked flag above stay with the old instance.
     */
    internal var lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1447859056,
        false,
        `ComposableSingletons$MainKt$76`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

}
