package br.com.norsazo.baitaos;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099716;
    }
    public static final class drawable {
        private drawable() {}
        public static int atalho_agenda = 2131230800;
        public static int atalho_arquivos = 2131230801;
        public static int atalho_central = 2131230802;
        public static int atalho_fotografar = 2131230803;
        public static int ic_aviso = 2131230837;
        public static int ic_launcher_background = 2131230844;
        public static int ic_launcher_foreground = 2131230845;
        public static int splash = 2131230860;
        public static int widget_fundo = 2131230864;
    }
    public static final class id {
        private id() {}
        public static int widget_aviso = 2131296460;
        public static int widget_l1 = 2131296461;
        public static int widget_l2 = 2131296462;
        public static int widget_l3 = 2131296463;
        public static int widget_l4 = 2131296464;
        public static int widget_raiz = 2131296465;
        public static int widget_titulo = 2131296466;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
        public static int widget_lista = 2131492911;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;
        public static int ic_launcher_monochrome = 2131558403;
        public static int ic_launcher_round = 2131558404;
    }
    public static final class string {
        private string() {}
        public static int ajustes = 2131689499;
        public static int app_name = 2131689501;
        public static int atalho_agenda = 2131689502;
        public static int atalho_agenda_longo = 2131689503;
        public static int atalho_arquivos = 2131689504;
        public static int atalho_arquivos_longo = 2131689505;
        public static int atalho_central = 2131689506;
        public static int atalho_central_longo = 2131689507;
        public static int atalho_fotografar = 2131689508;
        public static int atalho_fotografar_longo = 2131689509;
        public static int biometria_confirmar = 2131689510;
        public static int biometria_desligar = 2131689511;
        public static int biometria_dica = 2131689512;
        public static int biometria_titulo = 2131689513;
        public static int bloqueio_conta = 2131689514;
        public static int bloqueio_destravar = 2131689515;
        public static int bloqueio_titulo = 2131689516;
        public static int canal_avisos = 2131689524;
        public static int canal_avisos_desc = 2131689525;
        public static int cancelar = 2131689526;
        public static int custom_url_scheme = 2131689546;
        public static int gcm_defaultSenderId = 2131689556;
        public static int google_api_key = 2131689560;
        public static int google_app_id = 2131689561;
        public static int google_crash_reporting_api_key = 2131689562;
        public static int google_storage_bucket = 2131689563;
        public static int package_name = 2131689565;
        public static int project_id = 2131689566;
        public static int title_activity_main = 2131689569;
        public static int widget_agenda_desc = 2131689570;
        public static int widget_agenda_titulo = 2131689571;
        public static int widget_agenda_vazia = 2131689572;
        public static int widget_atualizar = 2131689573;
        public static int widget_central_desc = 2131689574;
        public static int widget_central_titulo = 2131689575;
        public static int widget_central_vazia = 2131689576;
        public static int widget_em_breve = 2131689577;
        public static int widget_entrar = 2131689578;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int shortcuts = 2131886082;
        public static int widget_agenda_info = 2131886083;
        public static int widget_central_info = 2131886084;
    }
}
