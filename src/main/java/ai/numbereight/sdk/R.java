package ai.numbereight.sdk;

public final class R {
  private R() {}

  public static final class raw {
    public static final int bias_vector_c_layer1 = 2131492864;

    public static final int bias_vector_c_layer2 = 2131492865;

    public static final int bias_vector_f_layer1 = 2131492866;

    public static final int bias_vector_f_layer2 = 2131492867;

    public static final int bias_vector_i_layer1 = 2131492868;

    public static final int bias_vector_i_layer2 = 2131492869;

    public static final int bias_vector_o_layer1 = 2131492870;

    public static final int bias_vector_o_layer2 = 2131492871;

    public static final int dense_layer_bias =  2131492872;

    public static final int dense_layer_weights =  2131492873;

    public static final int home_work_guess =  2131492874;

    public static final int indoor_outdoor =  2131492875;

    public static final int location_alias =  2131492876;

    public static final int place_penalty =  2131492877;

    public static final int recurrent_weight_matrix_c_layer1 =  2131492878;

    public static final int recurrent_weight_matrix_c_layer2 =  2131492879;

    public static final int recurrent_weight_matrix_f_layer1 =  2131492880;

    public static final int recurrent_weight_matrix_f_layer2 =  2131492881;

    public static final int recurrent_weight_matrix_i_layer1 =  2131492882;

    public static final int recurrent_weight_matrix_i_layer2 =  2131492883;

    public static final int recurrent_weight_matrix_o_layer1 =  2131492884;

    public static final int recurrent_weight_matrix_o_layer2 =  2131492885;

    public static final int situation_home =  2131492886;

    public static final int situation_other =  2131492887;

    public static final int situation_other_no_gps =  2131492888;

    public static final int situation_travelling =  2131492889;

    public static final int situation_work =  2131492890;

    public static final int weight_matrix_c_layer1 =  2131492891;

    public static final int weight_matrix_c_layer2 =  2131492892;

    public static final int weight_matrix_f_layer1 =  2131492893;

    public static final int weight_matrix_f_layer2 =  2131492894;

    public static final int weight_matrix_i_layer1 =  2131492895;

    public static final int weight_matrix_i_layer2 =  2131492896;

    public static final int weight_matrix_o_layer1 =  2131492897;

    public static final int weight_matrix_o_layer2 =  2131492898;

    private raw() {}
  }
}
